/*
 * Base class for screen fragments that load data once and afterwards only redraw. When the
 * activity is created, it calls updateUi if dataGetted is already true, and getData otherwise.
 * refreshUi fetches again only while nothing has loaded. Subclasses supply getData, updateUi and
 * the screen name that is reported on each start.
 */
package com.seltetor.fragments;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import org.apache.commons.lang3.text.WordUtils;

public abstract class BaseFragment extends Fragment {
    /**
     * Subclasses set this once their fetch yields data; while it is false, getData still has to
     * run.
     */
    protected boolean dataGetted;

    protected BaseFragment  that = this;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (dataGetted) {
            updateUi();
        } else {
            getData();
        }
    }

    public void refreshUi() {
        if (!dataGetted) {
            getData();
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        Bundle extras = getArguments();
        String screenName = WordUtils.capitalizeFully(getScreenName());
        // A true "deeplink" argument prefixes the reported name, e.g. "Deep Link-Reservations"
        // instead of "Reservations".
        if (extras != null && extras.getBoolean("deeplink", false))
            track("Deep Link-" + screenName);
        else
            track(screenName);
    }

    protected void track(String screenName) {
        MainActivity.mainActivityInstance.mFirebaseAnalytics.setCurrentScreen(MainActivity.mainActivityInstance,screenName,null);
        System.out.println("GA: " + screenName);
    }

    protected void getData() {

    }

    protected void updateUi() {

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public abstract String getScreenName();
}
