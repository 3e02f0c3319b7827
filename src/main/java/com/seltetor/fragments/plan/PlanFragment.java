/*
 * Serves as the planning landing screen, with welcome text and two buttons coloured from
 * SingleAppConfig. onCreateView sets the title bar and calls findViews to style and wire the
 * views. onClick opens PackingListFragment, or for the itinerary button loads ItineraryListManager
 * and chooses between the builder and its first-time screen depending on whether any itineraries
 * exist. getData and updateUi are left empty, since this screen shows no loaded data.
 */
package com.seltetor.fragments.plan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.PlanBaseFragment;
import com.seltetor.managers.ItineraryListManager;
import com.seltetor.models.ScreenConfig;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.GDTextView;
import com.seltetor.widgets.RectButton;

public class PlanFragment extends PlanBaseFragment implements View.OnClickListener {

	private RelativeLayout mainLayout;
	private MainActivity mainActivity;
	private ScreenConfig screenConfig;

	private GDTextView welcomeTitle, welcomeContent;
	private RectButton itineraryBuilder, packingListHelper;

	public static final String Tag = "Plan";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.f_plan, null);

		mainActivity = (MainActivity) getActivity();
		mainLayout = mainActivity.getMainLayout();
		screenConfig = Utils.applyScreenSettings((MainActivity) getActivity(), mainLayout, "PlanFragment");
		mainActivity.setTitleBar(true, true, SingleAppConfig.getInstance().getHotelName(), "", "PlanFragment", null);

		findViews(root);

		return root;
	}

	/**
	 * Both buttons get the common button colour, this fragment as click listener and the same font
	 * path. Opacity is reduced only when the screen config asks for transparent tiles, after the
	 * colours are set.
	 */
	private void findViews(View root) {
		itineraryBuilder = (RectButton) root.findViewById(R.id.itinerary_builder);
		itineraryBuilder.setBgColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
		itineraryBuilder.setOnClickListener(this);
		// The font is given as a path string handed to RectButton.
		itineraryBuilder.setTextTypeface("fonts/Figtree-SemiBold.ttf");

		packingListHelper = (RectButton) root.findViewById(R.id.packing_list_helper);
		packingListHelper.setBgColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
		packingListHelper.setOnClickListener(this);
		packingListHelper.setTextTypeface("fonts/Figtree-SemiBold.ttf");

		welcomeTitle = (GDTextView) root.findViewById(R.id.welcome_title);
		welcomeTitle.setTextColor(SingleAppConfig.getInstance().colorForKey("body_heading"));

		welcomeContent = (GDTextView) root.findViewById(R.id.welcome_content);
		welcomeContent.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
		
		if (screenConfig.getHasTransparentTiles()) {
			int opacity = mainActivity.getTransparentTilesOpacity();
			itineraryBuilder.getBackground().setAlpha(opacity);
			packingListHelper.getBackground().setAlpha(opacity);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.itinerary_builder:
			// Data is loaded before isEmpty so the choice reflects stored itineraries. With any
			// entries the builder opens, and with none the first-time welcome screen opens.
			ItineraryListManager.getManager().loadData(getActivity());
			if (!ItineraryListManager.getManager().isEmpty()) {
				((MainActivity) getActivity()).startFragment(new ItineraryBuilderFragment(), "Plan-Itinerary Builder", null, null, null);
			} else {
				((MainActivity) getActivity()).startFragment(new ItineraryBuilderFirstTimeFragment(), "Plan-Itinerary Welcome", null, null, null);
			}
			break;
		// The tag passed here is PackingListFragment.Tag, the same string that fragment reports
		// from getScreenName.
		case R.id.packing_list_helper:
			((MainActivity) getActivity()).startFragment(new PackingListFragment(), PackingListFragment.Tag, null, null, null);
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		((MainActivity) getActivity()).setTitleBar(true, true, getString(R.string.title_plan), SingleAppConfig.getInstance().getHotelName(), "PlanFragment", null);
	}

	@Override
	protected void getData() {

	}

	@Override
	protected void updateUi() {

	}

	@Override
	public String getScreenName() {
		return PlanFragment.Tag;
	}
}
