/*
 * Shows a filter screen with a star rating bar and a hidden price rating bar. Update packs both
 * ratings into a Filter and passes it to the registered FragmentResultListener. Clear calls
 * onClear on that listener. Either button then pops this fragment off MainActivity's back stack.
 * The opener must call setResultListener before either button can be pressed, and must pass a
 * "title" argument. Colours come from SingleAppConfig keys. getData and updateUi do nothing,
 * because the whole UI is built in onCreateView.
 */
package com.seltetor.fragments.explore;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.ExploreBaseFragment;
import com.seltetor.fragments.MainActivity;
import com.seltetor.listeners.FragmentResultListener;
import com.seltetor.models.Filter;
import com.seltetor.models.ScreenConfig;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.GDTextView;

public class ExploreFiltersFragment extends ExploreBaseFragment {

    public static final String Tag = "Explore Area-Filters";
    private MainActivity mainActivity;
    private RelativeLayout mainLayout;
    private ScreenConfig screenConfig;
    private RelativeLayout headerBackground;
    private TextView title;
    private RatingBar starRatingBar;
    private RatingBar priceRatingBar;
    private Button update;
    private Button clearFilters;
    private GDTextView filterSelectableItem;
    private GDTextView filterSelectableItemTwo;
    private TextView priceRatingBarLabel;
    private ImageView pricesRateBarBottomBorder;
    private LinearLayout filterBodyBackground;

    /**
     * Set by the opening fragment. Both click handlers call it without a null check.
     */
    private FragmentResultListener resultListener;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means the root view's XML layout parameters are not
        // resolved against a container.
        View view = inflater.inflate(R.layout.f_explore_shopping_filters, null);

        mainActivity = (MainActivity) getActivity();
        mainLayout = mainActivity.getMainLayout();
        screenConfig = Utils.applyScreenSettings((MainActivity) getActivity(), mainLayout, "ExploreFiltersFragment");
        mainActivity.setTitleBar(true, true, SingleAppConfig.getInstance().getHotelName(), "", "ExploreFiltersFragment", null);

        title = (TextView) view.findViewById(R.id.localinfo_title);
        // Requires a non-null arguments bundle; a missing "title" key only leaves the heading
        // empty.
        title.setText(getArguments().getString("title"));
        ((TextView) view.findViewById(R.id.localinfo_title)).setTextColor(SingleAppConfig.getInstance().colorForKey("body_heading"));

        update = (Button) view.findViewById(R.id.update);
        update.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
        clearFilters = (Button) view.findViewById(R.id.clear_filters);
        clearFilters.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));

        starRatingBar = (RatingBar) view.findViewById(R.id.star_rating_bar);
        priceRatingBar = (RatingBar) view.findViewById(R.id.price_rating_bar);
        priceRatingBarLabel = (TextView) view.findViewById(R.id.price_rating_bar_label);
        priceRatingBarLabel.setTextColor(SingleAppConfig.getInstance().colorForKey("accommodation_filter_selectable_item"));
        pricesRateBarBottomBorder = (ImageView) view.findViewById(R.id.price_rating_bar_bottom_border);

        headerBackground = (RelativeLayout) view.findViewById(R.id.filter_header_background);
        headerBackground.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("filter_header_background"));

        filterSelectableItem = (GDTextView) view.findViewById(R.id.accommodation_filter_selectable_item);
        filterSelectableItem.setTextColor(SingleAppConfig.getInstance().colorForKey("accommodation_filter_selectable_item"));
        filterSelectableItemTwo = (GDTextView) view.findViewById(R.id.accommodation_filter_selectable_item_two);
        filterSelectableItemTwo.setTextColor(SingleAppConfig.getInstance().colorForKey("accommodation_filter_selectable_item"));

        filterBodyBackground = (LinearLayout) view.findViewById(R.id.filter_body_background);
        filterBodyBackground.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("filter_body_background"));

        // INVISIBLE rather than GONE, so the price row keeps its space in the layout. The bar is
        // still read when Update is pressed.
        priceRatingBar.setVisibility(View.INVISIBLE);
        priceRatingBarLabel.setVisibility(View.INVISIBLE);
        pricesRateBarBottomBorder.setVisibility(View.INVISIBLE);

        //update button action
        update.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both ratings are floats from the bars. The price value is whatever the hidden
                // bar currently holds.
                Filter filter = new Filter(starRatingBar.getRating(), priceRatingBar.getRating());
                // The listener runs before the pop, so the opener's filter state is already
                // updated when it comes back to the front.
                resultListener.onResult(filter);
                popBackStack();
            }
        });

        //Clear Filters
        clearFilters.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tells the opener to drop any filter it holds. No Filter object is built on this
                // path.
                resultListener.onClear();
                popBackStack();
            }
        });

        return view;
    }

    /**
     * Delegates to MainActivity, so this must only run while the fragment is attached to that
     * activity.
     */
    private void popBackStack() {
        ((MainActivity) getActivity()).popBackStack();
    }

    public void setResultListener(FragmentResultListener resultListener) {
        this.resultListener = resultListener;
    }

    @Override
    public String getScreenName() {
        return Tag;
    }

    @Override
    protected void getData() {

    }

    @Override
    protected void updateUi() {

    }
}
