/*
 * On every resume, Explore-area screens set the title bar and show the tab menu. The first resume
 * takes the activity's current title if one was set, or the explore title otherwise. Later resumes
 * reuse that cached text.
 */
package com.seltetor.fragments;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;

public abstract class ExploreBaseFragment extends BaseFragment {

    private String cachedTitleBarText;

    @Override
    public void onResume() {
        super.onResume();
        MainActivity act = ((MainActivity) getActivity());
        if (cachedTitleBarText == null) {
            String defaultTitle = getString(R.string.title_explore_area);
            cachedTitleBarText = (act.getTitleBarWasSet() ? act.getTitleBarText() : defaultTitle);
        }
        act.setTitleBar(true, true, cachedTitleBarText, SingleAppConfig.getInstance().getHotelName(), "ExploreBaseFragment", null);
        act.showTabMenu();
    }
}
