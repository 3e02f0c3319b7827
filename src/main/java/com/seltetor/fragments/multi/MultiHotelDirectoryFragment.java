/*
 * Shows a directory of property categories as image tiles in two columns, or, for a single leaf
 * category, a scrollable list of property cards. The category id to query is read from the
 * fragment arguments in onCreate (0 when absent), and the API response decides which view to show.
 * Tapping a category with several properties opens a new instance of this fragment for that id, so
 * navigation drills down one level per fragment. Picking one property, directly or because only
 * one exists, passes its client name to the host's ConfigureSingleApp, so the host activity must
 * be a MainActivity.
 */
package com.seltetor.fragments.multi;

import android.app.Activity;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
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
import com.seltetor.models.MenuItem;
import com.seltetor.models.MultiComponent;
import com.seltetor.models.MultiProperty;
import com.seltetor.models.MultiPropertyCategory;
import com.seltetor.models.Property;
import com.seltetor.models.PropertyCategory;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.ModelResult;
import com.seltetor.sdk.MultiPropertyCategoriesAPI;
import com.seltetor.utils.TileBackgroundUtils;
import com.seltetor.widgets.GDTextView;
import com.seltetor.widgets.MultiNavigation;
import com.seltetor.widgets.RectButton;
import com.squareup.picasso.Picasso;

import java.util.List;

public class MultiHotelDirectoryFragment extends BaseFragment {

    public static final String Tag = "Multi Hotel Directory";
    protected Activity mActivity;
    private MultiNavigation multiNavigation;
    private ScrollView categoryList;
    private ScrollView propertyList;
    private LinearLayout propertyContainer;
    private LinearLayout buttonsLeft;
    private LinearLayout buttonsRight;
    /**
     * These are the categories shown as tiles; only the categories callback sets them, and
     * updateCategories reads them.
     */
    List<PropertyCategory> propertyCategories;
    /**
     * Properties of the single leaf category, filled by the nested properties request.
     */
    List<Property> properties;
    /**
     * Category id sent to the API; it is 0 unless the arguments carry a categoryId.
     */
    int propertyCategory;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resetting to 0 means a fragment created without a Bundle queries id 0; getInt also
        // yields 0 when the key is absent.
        propertyCategory = 0;
        Bundle bundle = this.getArguments();
        if (bundle != null)
            propertyCategory = bundle.getInt("categoryId");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.multi_hotel_directory, container, false);
        multiNavigation = rootView.findViewById(R.id.multiNavigation);
        categoryList = rootView.findViewById(R.id.directory_category_list);
        // Both scroll views are painted opaque black; updateCategories and updateProperties each
        // make only one of them visible.
        categoryList.setBackgroundColor(0xff000000);
        propertyList = rootView.findViewById(R.id.directory_property_list);
        propertyList.setBackgroundColor(0xff000000);
        propertyContainer = rootView.findViewById(R.id.directory_property_list_container);
        buttonsLeft = rootView.findViewById(R.id.directory_list_buttons_left);
        buttonsRight = rootView.findViewById(R.id.directory_list_buttons_right);
        return rootView;
    }

    @Override
    protected void getData() {
        MultiPropertyCategoriesAPI multiPropertyCategoriesAPI = new MultiPropertyCategoriesAPI(mActivity);
        multiPropertyCategoriesAPI.categories(propertyCategory, new DefaultHttpCallback() {
            @Override
            public void onSuccess(ModelResult result) {
                MultiPropertyCategory categories = (MultiPropertyCategory)result.getObj();

                // A null or empty configured label falls back to the localized directory string,
                // so the title is never blank before a branch below may replace it.
                String label = MultiAppConfig.getInstance().getHotelDirectoryLabel();
                if (label == null || label.length() == 0) {
                    label = mActivity.getString(R.string.directory);
                }
                multiNavigation.setMultiNavigationTitle(label);

                //If brand contain a single property category and the category contain no
                //subcategories go directly to properties list
                if (categories.getCategories().size() == 1 && categories.getCategories().get(0).getSubCategories().size() == 0) {
                    // This branch runs when exactly one category exists and it has no
                    // subcategories: its name becomes the title and its properties are fetched
                    // directly. A single category with subcategories lists those subcategories
                    // instead. Any other count lists all returned categories, and an empty
                    // response leaves no tiles.
                    PropertyCategory category = categories.getCategories().get(0);
                    multiNavigation.setMultiNavigationTitle(category.getCategoryName());
                    MultiPropertyCategoriesAPI multiPropertyCategoriesAPI = new MultiPropertyCategoriesAPI(mActivity);
                    // Zero coordinates and an empty string go with the category id, the same extra
                    // arguments the search fragment passes.
                    multiPropertyCategoriesAPI.properties(category.getCategoryId(), 0d, 0d, "", new DefaultHttpCallback() {
                        @Override
                        public void onSuccess(ModelResult result) {
                            MultiProperty properties = (MultiProperty) result.getObj();
                            // This is qualified with the outer class because the local
                            // MultiProperty variable named properties shadows the field.
                            MultiHotelDirectoryFragment.this.properties = properties.getProperties();
                            //If the brand has one property only open it
                            if (MultiHotelDirectoryFragment.this.properties.size() == 1) {
                                ((MainActivity) MultiHotelDirectoryFragment.this.mActivity).ConfigureSingleApp(MultiHotelDirectoryFragment.this.properties.get(0).getClientName(), false);
                            } else {
                                // With zero or several properties the card list is built; only
                                // exactly one property skips it.
                                MultiHotelDirectoryFragment.this.updateProperties();
                            }
                        }
                    });
                } else if (categories.getCategories().size() == 1) {
                    //If brand contain a single property category and the category contain subcategories list them
                    MultiHotelDirectoryFragment.this.propertyCategories = categories.getCategories().get(0).getSubCategories();
                    // The single category's subcategories become the tiles, so the user skips a
                    // level that would offer only one choice.
                    updateCategories();
                } else {
                    MultiHotelDirectoryFragment.this.propertyCategories = categories.getCategories();
                    updateCategories();
                }

            }

            @Override
            public void onFailure(int statusCode, String message) {
                super.onFailure(statusCode, message);
            }
        });
    }

    private void updateCategories() {
        if (propertyCategories != null) {
            // Nothing happens until propertyCategories is set. Otherwise the method switches to
            // the category view and rebuilds both columns from scratch.
            categoryList.setVisibility(View.VISIBLE);
            propertyList.setVisibility(View.GONE);

            if (buttonsLeft.getChildCount() > 0) buttonsLeft.removeAllViews();
            if (buttonsRight.getChildCount() > 0) buttonsRight.removeAllViews();

            // Tiles alternate columns. With five categories, tiles 1, 3 and 5 go left and 2 and 4
            // go right, so the left column holds the extra tile when the count is odd.
            boolean left = true;

            for (PropertyCategory category : propertyCategories) {
                RectButton button = categoryButton(category);
                if (left) buttonsLeft.addView(button);
                else buttonsRight.addView(button);
                left = !left;
            }
        }
    }

    private RectButton categoryButton(final PropertyCategory propertyCategory) {
        // Each tile takes the common button background colour from config. TileBackgroundUtils is
        // built with the button and menu item and executed with the category image URL as its only
        // input.
        RectButton button = new RectButton(mActivity, "Full");
        MenuItem menuItem = new MenuItem();
        menuItem.setBackgroundColor(MultiAppConfig.getInstance().stringColorForKey("common_button_background"));
        final String[] urls = {propertyCategory.getCategoryImageUrl()};
        TileBackgroundUtils background = new TileBackgroundUtils(button, menuItem, true);
        background.execute(urls);
        // A label is set only for a non-empty name. It is shown in upper case at the text_size_20
        // dimension with the bundled Figtree semibold font; a nameless category gets a tile with
        // no text.
        if (propertyCategory.getCategoryName() != null && propertyCategory.getCategoryName().length() > 0) {
            menuItem.setDisplayTileLabel(true);
            button.setButtonText(propertyCategory.getCategoryName().toUpperCase());
            button.setButtonTextSize(mActivity.getResources().getDimensionPixelSize(R.dimen.text_size_20));
            button.setTextTypeface("fonts/Figtree-SemiBold.ttf");
        }

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap is decided from the properties inside the category object, with no new
                // request. Exactly one property opens it at once. Zero or several open a new
                // directory fragment for this category id, which queries the API again.
                if (propertyCategory.getProperties().size() == 1) {
                    ((MainActivity) MultiHotelDirectoryFragment.this.mActivity).ConfigureSingleApp(propertyCategory.getProperties().get(0).getClientName(), false);
                } else {
                    Bundle data = new Bundle();
                    data.putInt("categoryId", propertyCategory.getCategoryId());
                    ((MainActivity) mActivity).startFragment(new MultiHotelDirectoryFragment(), Tag, null, data, "multi");
                }
            }
        });
        // A bottom margin of spacing_4 separates stacked tiles in a column.
        button.setMargins(0, 0, 0, mActivity.getResources().getDimensionPixelSize(R.dimen.spacing_4));
        return button;
    }

    private void updateProperties() {
        // Nothing happens until properties is set. Otherwise the method swaps to the property view
        // and builds one inflated card per property, removing earlier cards first.
        if (properties != null) {
            categoryList.setVisibility(View.GONE);
            propertyList.setVisibility(View.VISIBLE);

            if (propertyContainer.getChildCount() > 0) propertyContainer.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(mActivity);

            for (final Property property : properties) {
                // Because it is inflated with a null parent, the row's layout params come from
                // addView below rather than from the XML root.
                View row = inflater.inflate(R.layout.multi_hotel_directory_property, null, false);
                ImageView mainImage = row.findViewById(R.id.directory_property_main_image);
                LinearLayout propertyInfoContainer = row.findViewById(R.id.property_info_container);
                GDTextView name = row.findViewById(R.id.directory_property_name);
                GDTextView address = row.findViewById(R.id.directory_property_address);
                GDTextView distance = row.findViewById(R.id.directory_property_distance);
                RelativeLayout priceContainer =row.findViewById(R.id.property_price_container);
                GDTextView price = row.findViewById(R.id.property_price);
                RelativeLayout ratingContainer = row.findViewById(R.id.property_rating_container);
                ImageView ratingImage = row.findViewById(R.id.rating_image);
                GDTextView ratingText = row.findViewById(R.id.rating_text);
                GDTextView ratingHeading = row.findViewById(R.id.rating_heading);
                LinearLayout priceRatingContainer = row.findViewById(R.id.property_price_rating_container);
                GDTextView startingFrom = row.findViewById(R.id.property_starting_from);
                GDTextView currency = row.findViewById(R.id.property_price_currency);

                // Both info panels share the configured background colour, then get alpha 220 out
                // of 255, about 86 percent opaque.
                priceRatingContainer.setBackgroundColor(MultiAppConfig.getInstance().colorForKey("directory_property_info_background"));
                priceRatingContainer.getBackground().setAlpha(220);
                propertyInfoContainer.setBackgroundColor(MultiAppConfig.getInstance().colorForKey("directory_property_info_background"));
                propertyInfoContainer.getBackground().setAlpha(220);
                startingFrom.setTextColor(MultiAppConfig.getInstance().colorForKey("directory_property_info_text"));
                price.setTextColor(MultiAppConfig.getInstance().colorForKey("directory_property_info_text"));
                currency.setTextColor(MultiAppConfig.getInstance().colorForKey("directory_property_info_text"));
                ratingText.setTextColor(MultiAppConfig.getInstance().colorForKey("directory_property_info_text"));
                ratingHeading.setTextColor(MultiAppConfig.getInstance().colorForKey("directory_property_info_text"));

                Picasso.get().load(property.getListingImage()).placeholder(R.drawable.multi_app_listing_background).into(mainImage);
                name.setText(property.getName());
                // City and state are joined with a comma; a null or empty city hides the address
                // line below even though its text was set.
                address.setText(property.getCity() + ", " + property.getState());
                // Distance is always hidden in this list, though its colour is still set below.
                distance.setVisibility(View.GONE);
                name.setTextColor(MultiAppConfig.getInstance().colorForKey("directory_property_info_text"));
                address.setTextColor(MultiAppConfig.getInstance().colorForKey("directory_property_info_text"));
                distance.setTextColor(MultiAppConfig.getInstance().colorForKey("directory_property_info_text"));
                if ((property.getCity() == null || property.getCity().length() == 0)) {
                    address.setVisibility(View.GONE);
                }
                // Price shows only when it is enabled and present. toBigInteger drops the
                // fraction, so 129.99 shows as 129. The container is never hidden in code, so its
                // default visibility comes from the layout.
                if (property.getShowPrice() && property.getPrice() != null) {
                    price.setText(property.getPrice().toBigInteger().toString());
                    currency.setText(property.getCurrency());
                    priceContainer.setVisibility(View.VISIBLE);
                }
                if (property.getShowRating()) {
                    Picasso.get().load(property.getRatingImageUrl()).into(ratingImage);
                    // The review count and the localized word are underlined across the whole
                    // string, for example "42 reviews".
                    String text = property.getRatingReviewsNumber() + " " + mActivity.getString(R.string.reviews);
                    SpannableString spannableString = new SpannableString(text);
                    UnderlineSpan underlineSpan = new UnderlineSpan();
                    spannableString.setSpan(underlineSpan, 0, text.length(), 0);
                    ratingText.setText(spannableString);
                    // The home fragment instance is fetched when the card is built and kept for
                    // the click handler below.
                    final MultiHomeFragment multiHomeFragmentInstance = MultiHomeFragment.getInstance();

                    ratingText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Only a non-empty link starting with http is followed. It is wrapped
                            // in a bare MultiComponent with just its target set and passed to the
                            // home fragment's goToComponent.
                            if (property.getRatingLink() != null && property.getRatingLink().length() > 0 && property.getRatingLink().startsWith("http")) {
                                MultiComponent c = new MultiComponent();
                                c.setTargetLink(property.getRatingLink());
                                multiHomeFragmentInstance.goToComponent(v, c);
                            }
                        }
                    });
                    ratingContainer.setVisibility(View.VISIBLE);
                }

                // Tapping anywhere on the card opens that property's client through the host
                // activity.
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MainActivity) MultiHotelDirectoryFragment.this.mActivity).ConfigureSingleApp(property.getClientName(), false);
                    }
                });
                propertyContainer.addView(row);
            }
        }
    }

    @Override
    public String getScreenName () {
        return Tag;
    }

}
