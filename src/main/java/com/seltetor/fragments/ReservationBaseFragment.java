/*
 * On each resume, reservation screens parse an optional MenuItem from the "itemJson" argument.
 * They clear the toolbar items when that item prevents closing, and set the reservations title bar
 * only when the activity has no title yet. getItem exposes the parsed item for
 * FragmentDisableNavigation.
 */
package com.seltetor.fragments;

import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.models.FragmentDisableNavigation;
import com.seltetor.models.MenuItem;

public abstract class ReservationBaseFragment extends BaseFragment implements FragmentDisableNavigation {
    private String cachedTitleBarText;
    private MenuItem item;

    @Override
    public MenuItem getItem() {
        return item;
    }

    @Override
    public void onResume() {
        super.onResume();

        Bundle args = getArguments();
        // Parsing is skipped for a missing or empty string, and in that case item keeps whatever
        // value it had from an earlier resume.
        if (args != null && args.getString("itemJson") != null && args.getString("itemJson").length() > 0) {

            String json = args.getString("itemJson");
            Gson gson = new GsonBuilder()
                    .create();

            this.item = gson.fromJson(json, MenuItem.class);

            //disable navigation and hamburger menu if needed
            if (item != null) {
                boolean disableNavigation = item.getPreventClose();
                if (disableNavigation) {
                    MainActivity.mainActivityInstance.getTabMenu().clearToolbarItems();//clean all menus
                }
            }
        }

        MainActivity act = ((MainActivity) getActivity());

        if (cachedTitleBarText == null) {
            String defaultTitle = getString(R.string.title_reservations);
            cachedTitleBarText = (act.getTitleBarWasSet() ? act.getTitleBarText() : defaultTitle);
        }
        // The title is set only when none exists yet. The parsed item is passed along and is null
        // when no argument was given or Gson produced null.
        if (!act.getTitleBarWasSet()) {
            act.setTitleBar(true, true, getString(R.string.title_reservations), SingleAppConfig.getInstance().getHotelName(), "ReservationBaseFragment",item);
        }

        act.showTabMenu();
    }
}
