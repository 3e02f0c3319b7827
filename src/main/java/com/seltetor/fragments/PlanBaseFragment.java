/*
 * Plan screens only make sure the activity's tab menu is shown on each resume.
 */
package com.seltetor.fragments;

public abstract class PlanBaseFragment extends BaseFragment {

    @Override
    public void onResume() {
        super.onResume();
        MainActivity act = ((MainActivity) getActivity());
        act.showTabMenu();
    }
}
