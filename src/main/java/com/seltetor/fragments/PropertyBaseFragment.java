/*
 * On every resume, property screens set the title bar and show the tab menu. The first resume
 * takes the activity's current title if one was set, or the property title otherwise. Later
 * resumes reuse that cached text.
 */
package com.seltetor.fragments;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;

public abstract class PropertyBaseFragment extends BaseFragment {

    private String cachedTitleBarText;

    @Override
    public void onResume() {
        super.onResume();
        MainActivity act = ((MainActivity) getActivity());
        if (cachedTitleBarText == null) {
            String defaultTitle = getString(R.string.title_property);
            cachedTitleBarText = (act.getTitleBarWasSet() ? act.getTitleBarText() : defaultTitle);
        }

        act.setTitleBar(true, true, cachedTitleBarText, SingleAppConfig.getInstance().getHotelName(), "PropertyBaseFragment", null);
        act.showTabMenu();
    }
}
