/*
 * Shows a list of properties near the device's current location. getData asks the property API for
 * properties around the current coordinates and keeps those whose distance is from 0 to 16094
 * inclusive. updateProperties then swaps between an empty-state message and a scrolling list of
 * rows, sorted nearest first. Tapping a row hands that property's client name to the host
 * MainActivity, so the fragment relies on being attached to a MainActivity.
 */
package com.seltetor.fragments.multi;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.seltetor.R;
import com.seltetor.config.MultiAppConfig;
import com.seltetor.fragments.BaseFragment;
import com.seltetor.fragments.MainActivity;
import com.seltetor.managers.ItineraryListManager;
import com.seltetor.models.MultiProperty;
import com.seltetor.models.Property;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.ModelResult;
import com.seltetor.sdk.MultiPropertyCategoriesAPI;
import com.seltetor.widgets.GDTextView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MultiHotelsNearMeFragment extends BaseFragment {

    public static final String Tag = "Multi Hotels Near Me";

    /**
     * Set in onAttach and used later for the API, inflation, strings and MainActivity casts, so
     * these calls assume the fragment has been attached.
     */
    protected Activity mActivity;
    private LinearLayout propertyList;
    private GDTextView nearMeMessage;
    private ScrollView propertyContainer;
    /**
     * Filled only by the success callback in getData, so it stays null until a response arrives;
     * updateProperties treats null like an empty list.
     */
    List<Property> properties;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.multi_hotels_near_me, container, false);
        nearMeMessage = view.findViewById(R.id.near_me_message);
        propertyContainer = view.findViewById(R.id.near_me_list_container);
        propertyList = view.findViewById(R.id.near_me_list );
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }


    /**
     * Requests properties for the current position and hands the filtered result to
     * updateProperties from the callback.
     */
    @Override
    protected void getData(){
        MultiPropertyCategoriesAPI propertyAPI = new MultiPropertyCategoriesAPI(mActivity);
        DefaultHttpCallback mCallback = new DefaultHttpCallback(){
            @Override
            public void onSuccess(ModelResult result) {
                MultiProperty myProperty = (MultiProperty)result.getObj();
                properties = new ArrayList<>();
                for (Property property : myProperty.getProperties()) {
                    // Keeps only distances in the inclusive range 0 to 16094. A negative distance
                    // is dropped, and so is anything past the upper bound, e.g. 16094 stays but
                    // 16095 does not.
                    if (property.getDistance() >= 0 && property.getDistance() <= 16094)
                        properties.add(property);

                }
                updateProperties();
            }

        };
        // These stay 0.0 when MainActivity has no current location, so the request is still sent
        // with coordinates 0.0, 0.0.
        Double mLatitude = 0.0;
        Double mLongitude = 0.0;
        // Loads itinerary data before the request is made.
        ItineraryListManager.getManager().loadData(mActivity);
        MainActivity activity = (MainActivity) mActivity;
        Location mLocation = activity.getCurrentLocation();
        if(mLocation != null){
            mLatitude = mLocation.getLatitude();
            mLongitude = mLocation.getLongitude();
        }
        propertyAPI.properties(0, mLatitude, mLongitude, "", mCallback);
    }

    /**
     * Rebuilds the visible list from the properties field, or shows the empty-state message when
     * there are none.
     */
    private void updateProperties(){
        if(properties != null && properties.size() != 0){
            nearMeMessage.setVisibility(View.GONE);
            propertyContainer.setVisibility(View.VISIBLE);
            // Clears rows from an earlier response so a repeated call does not append duplicates.
            // In the empty branch the old rows are left in place but hidden with their container.
            if(propertyList.getChildCount() > 0){
                propertyList.removeAllViews();
            }
            LayoutInflater inflater = LayoutInflater.from(mActivity);
            // Sorts in place in ascending distance, so the nearest property is added to the layout
            // first.
            Collections.sort(properties, (p1, p2) -> Float.compare(p1.getDistance(), p2.getDistance()));
            for (final Property property: properties) {
                // Each row is inflated without a parent and then added with addView, one row per
                // property.
                View propertyView = inflater.inflate(R.layout.multi_hotel_directory_property, null, false);
                //property main image
                final ImageView propertyMainImage = propertyView.findViewById(R.id.directory_property_main_image);
                //property name info
                final LinearLayout propertyInfoLayout = propertyView.findViewById(R.id.property_info_container);
                final GDTextView propertyName = propertyView.findViewById(R.id.directory_property_name);
                final GDTextView propertyAddress = propertyView.findViewById(R.id.directory_property_address);
                final GDTextView propertyDistance = propertyView.findViewById(R.id.directory_property_distance);
                //price info
                final RelativeLayout propertyPriceLayout = propertyView.findViewById(R.id.property_price_container);
                final GDTextView propertyPrice = propertyView.findViewById(R.id.property_price);
                //rating
                final RelativeLayout propertyRatingLayout = propertyView.findViewById(R.id.property_rating_container);
                final ImageView ratingImage = propertyView.findViewById(R.id.rating_image);
                final GDTextView ratingText = propertyView.findViewById(R.id.rating_text);
                final GDTextView ratingTextView = propertyView.findViewById(R.id.rating_heading);
                //price and rating view
                final LinearLayout priceRatingLayout = propertyView.findViewById(R.id.property_price_rating_container);
                final GDTextView startingFrom = propertyView.findViewById(R.id.property_starting_from);
                final GDTextView currency = propertyView.findViewById(R.id.property_price_currency);

                priceRatingLayout.setBackgroundColor(MultiAppConfig.getInstance().colorForKey("directory_property_info_background"));
                // The drawable alpha runs from 0 to 255, so 220 makes the panel background mostly
                // opaque while letting the image show through slightly.
                priceRatingLayout.getBackground().setAlpha(220);
                propertyInfoLayout.setBackgroundColor(MultiAppConfig.getInstance().colorForKey("directory_property_info_background"));
                propertyInfoLayout.getBackground().setAlpha(220);
                startingFrom.setTextColor(MultiAppConfig.getInstance().colorForKey("directory_property_info_text"));
                propertyPrice.setTextColor(MultiAppConfig.getInstance().colorForKey("directory_property_info_text"));
                currency.setTextColor(MultiAppConfig.getInstance().colorForKey("directory_property_info_text"));
                ratingText.setTextColor(MultiAppConfig.getInstance().colorForKey("directory_property_info_text"));
                ratingTextView.setTextColor(MultiAppConfig.getInstance().colorForKey("directory_property_info_text"));
                Picasso.get().load(property.getListingImage()).into(propertyMainImage);
                propertyName.setText(property.getName());
                propertyAddress.setText(property.getCity()+", "+property.getState());
                // The formatted distance is filled in but the view is then hidden, so it never
                // appears on screen.
                propertyDistance.setText(property.getDistanceFormatted());
                propertyDistance.setVisibility(View.GONE);
                propertyName.setTextColor(MultiAppConfig.getInstance().colorForKey("directory_property_info_text"));
                propertyAddress.setTextColor(MultiAppConfig.getInstance().colorForKey("directory_property_info_text"));
                propertyDistance.setTextColor(MultiAppConfig.getInstance().colorForKey("directory_property_info_text"));
                // Hides the address line when the city is null or empty. When only the state is
                // missing, the text still ends with ", null".
                if(property.getCity() == null || property.getCity().length() == 0)
                    propertyAddress.setVisibility(View.GONE);

                // The price block is shown only when the property allows it and a price exists.
                // toBigInteger drops the fraction without rounding, e.g. 129.99 is displayed as
                // "129".
                if(property.getShowPrice() && property.getPrice() != null){
                    propertyPrice.setText(property.getPrice().toBigInteger().toString());
                    currency.setText(property.getCurrency());
                    propertyPriceLayout.setVisibility(View.VISIBLE);
                }

                if(property.getShowRating()) {
                    Picasso.get().load(property.getRatingImageUrl()).into(ratingImage);
                    // Shows the review count followed by the localized word for reviews, e.g. "42
                    // reviews".
                    ratingText.setText(property.getRatingReviewsNumber()+" "+mActivity.getString(R.string.reviews));
                    propertyRatingLayout.setVisibility(View.VISIBLE);
                }

                View.OnClickListener propertyClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MainActivity activity = (MainActivity) mActivity;
                        // Passes this property's client name to the host activity along with the
                        // flag false.
                        activity.ConfigureSingleApp(property.getClientName(), false);
                    }
                };
                propertyView.setOnClickListener(propertyClickListener);
                propertyList.addView(propertyView);
            }
        }
        else{
            nearMeMessage.setVisibility(View.VISIBLE);
            propertyContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public String getScreenName(){
        return Tag;
    }
}
