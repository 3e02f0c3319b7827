/*
 * Shows a welcome screen with a title, body text and an add button whose click opens
 * ExploreAreaFragment; colours come from SingleAppConfig keys. onCreateView first applies the
 * screen settings and sets the title bar, then calls findViews, which reads the resulting
 * screenConfig, so that order must hold. onResume sets the title bar again, this time with the
 * itinerary builder title and the hotel name as subtitle.
 */
package com.seltetor.fragments.plan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.PlanBaseFragment;
import com.seltetor.fragments.explore.ExploreAreaFragment;
import com.seltetor.models.ScreenConfig;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.GDTextView;

public class ItineraryBuilderFirstTimeFragment extends PlanBaseFragment implements View.OnClickListener {

    /**
     * Returned by getScreenName as this screen's name.
     */
    public static final String Tag = "Plan-Itinerary Welcome";

    private MainActivity mainActivity;
    private RelativeLayout mainLayout;

    private Button addToItinerary;

    private GDTextView welcomeTitle;
    private GDTextView welcomeContent;

    private ScreenConfig screenConfig;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.f_plan_itinerary_builder_first_time, null);

        mainActivity = (MainActivity) getActivity();
        mainLayout = mainActivity.getMainLayout();

        String pageName = "ItineraryBuilderFirstTimeFragment";

        // Must run before findViews, which reads screenConfig to decide on tile transparency.
        screenConfig = Utils.applyScreenSettings((MainActivity) getActivity(), mainLayout, pageName);

        mainActivity.setTitleBar(true, true, SingleAppConfig.getInstance().getHotelName(), "", pageName, null);


        findViews(v);

        return v;
    }

    /**
     * Looks up each view and applies its configured colour.
     */
    private void findViews(View v) {

        addToItinerary = (Button) v.findViewById(R.id.add_to_itinerary);
        addToItinerary.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
        addToItinerary.setOnClickListener(this);
        // INVISIBLE keeps the button's layout space but hides it, so it takes no taps until
        // something makes it visible.
        addToItinerary.setVisibility(View.INVISIBLE);

        welcomeTitle = (GDTextView) v.findViewById(R.id.welcome_title);
        welcomeTitle.setTextColor(SingleAppConfig.getInstance().colorForKey("body_heading"));

        welcomeContent = (GDTextView) v.findViewById(R.id.welcome_content);
        welcomeContent.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));


        // On themes with transparent tiles, the button background takes the activity's shared
        // opacity.
        if (screenConfig.getHasTransparentTiles()) {
            int pagePanelTransparency = mainActivity.getTransparentTilesOpacity();

            addToItinerary.getBackground().setAlpha(pagePanelTransparency);
        }

    }

    @Override
    public void onClick(View v) {
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.startFragment(new ExploreAreaFragment(), "Explore Area",
                null, null, null);
    }

    /**
     * Nothing to load: this screen shows only fixed layout content.
     */
    @Override
    protected void getData() {

    }

    @Override
    protected void updateUi() {

    }

    @Override
    public void onResume() {
        super.onResume();

        ((MainActivity) getActivity()).setTitleBar(true, true, getString(R.string.title_itinerary_builder),
                SingleAppConfig.getInstance().getHotelName(), "ItineraryBuilderFirstTimeFragment", null);
    }

    @Override
    public String getScreenName() {
        return Tag;
    }
}
