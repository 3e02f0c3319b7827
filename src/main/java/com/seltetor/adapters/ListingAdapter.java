/*
 * Turns listing items into list rows and adds distance sorting and rating filtering on the
 * adapter's shared items list. Each item goes through addItem, which stores its distance in miles
 * from the coordinates last kept by setLocation, so the location should be known before items are
 * added. getView reuses rows through a cached view holder and sets every text, visibility and
 * listener again on each call because rows are recycled. It also wires clicks for the itinerary,
 * map, website, phone and custom buttons. The category headers assume featured items come first,
 * an order that sortNearby tends to produce. Rows with provider id 2 get a ribbon image chosen
 * from a rating rounded to halves.
 */
package com.seltetor.adapters;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.book.CustomPageLinkFragment;
import com.seltetor.fragments.utility.LocationRequestFragment;
import com.seltetor.listeners.AddToItineraryListener;
import com.seltetor.listeners.OnCallListener;
import com.seltetor.managers.ItineraryListManager;
import com.seltetor.models.Filter;
import com.seltetor.models.ItineraryItem;
import com.seltetor.models.ListingButtonItem;
import com.seltetor.models.ListingItem;
import com.seltetor.utils.ImageUtils;
import com.seltetor.utils.StringUtils;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.GDButton;
import com.seltetor.widgets.GDTextView;
import com.seltetor.widgets.dialogs.Prompt;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class ListingAdapter extends ListViewAdapter<ListingItem> {

    /**
     * Latitude used as the origin for every distance; stays 0 until setLocation finds a usable
     * fix.
     */
    private double currentLat;
    private double currentLng;

    /**
     * Itinerary data is loaded first so that getView can ask inItinerary for each row. Without the
     * fine location permission the coordinates stay 0,0 and the activity shows its permission
     * dialog with the given listener instead.
     */
    public ListingAdapter(MainActivity context, LocationRequestFragment.LocationRequestListener listener) {
        super(context);

        ItineraryListManager.getManager().loadData(context);

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            setLocation(context);
        } else {
            context.showRequestLocationDialog(listener);
        }
    }

    /**
     * Keeps the previous coordinates, which start at 0,0, when there is no location or when a
     * coordinate is exactly 0. Items already added keep the distances they got in addItem, because
     * this method does not recompute them.
     */
    public void setLocation(MainActivity context) {
        Location currentLocation = context.getCurrentLocation();
        if (currentLocation != null) {
            if(currentLocation.getLatitude() != 0 && currentLocation.getLongitude() != 0) {
                this.currentLat = currentLocation.getLatitude();
                this.currentLng = currentLocation.getLongitude();
            }
        }

        Log.e("Location", "lat: " + currentLat + ", lng: " + currentLng);
    }

    /**
     * Orders rows by distance but scales featured items by 1/10000, so a featured item ranks ahead
     * of a plain one unless it is over 10000 times as far. For example, featured at 50 miles gives
     * 50*1000/10000 = 5, while plain at 1 mile gives 1000, so the featured item sorts first.
     */
    public void sortNearby() {

        Collections.sort(items, new Comparator<ListingItem>() {
            @Override
            public int compare(ListingItem o1, ListingItem o2) {
                double distance1 = o1.getDistance()*1000*(o1.isFeatured() ? (double)1/10000 : 1);
                double distance2 = o2.getDistance()*1000*(o2.isFeatured() ? (double)1/10000 : 1);
                return Double.compare(distance1, distance2);
            }
        });

        // Redraws the list so the new order, and with it the featured headers in getView, take
        // effect.
        notifyDataSetChanged();
    }

    @Override
    public void addItem(ListingItem item) {
        setDistance(item);
        super.addItem(item);
    }

    @Override
    public void addItems(List<ListingItem> list) {
        if (list != null) {
            for (ListingItem item : list) {
                addItem(item);
            }
        }
    }

    public void setDistance(ListingItem item) {
        item.setDistance(Utils.getDistanceMile(currentLat, currentLng, item.getLatitude(), item.getLongitude()));
    }

    /**
     * Removes in place any item whose star or price rating is above the filter's limit. The i--
     * after a removal makes the loop look at the element that shifted into that slot. For example,
     * with a star limit of 3, items rated 4 and 5 sitting next to each other are both removed, not
     * just the first.
     */
    public void setFilter(Filter filter) {
        for (int i = 0; i < items.size(); i++) {
            ListingItem item = items.get(i);
            if (item.getStarRating() > filter.getStarRating() || item.getPriceRating() > filter.getPriceRating()) {
                items.remove(i--);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Holds the views found in one inflated row. It is stored as the row's tag so a recycled row
     * skips the findViewById lookups.
     */
    public static class ShoppingViewHolder {
        public TextView title;
        public TextView description;
        public TextView address;
        public TextView distance;
        public LinearLayout addToItineraryHolder;
        public LinearLayout addressIcon;
        public TextView content;
        public RatingBar starRating;
        public RatingBar priceRating;
        public TextView price;
        public Button addToItinerary;
        public Button website;
        public View websiteGroup;
        public Button call;
        public View callGroup;
        public TextView arrow;
        public TextView itemText1;
        public TextView itemText2;
        public TextView itemText3;
        public View view1;
        public View buttons;
        public TextView itemCategoryHeader;
        public LinearLayout listingButtonsHolder;
        public ImageView listingImageView;
        public ImageView starRatingImage;
        public ImageView logoImage;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final MainActivity mainContext = (MainActivity) this.context;
        final ListingItem item = items.get(position);

        ShoppingViewHolder holder = null;

        // Reuses a recycled row only if it carries a holder; otherwise it inflates a new row and
        // caches its views.
        if (convertView != null && convertView.getTag() != null) {
            holder = (ShoppingViewHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(this.context).inflate(R.layout.explore_shopping_item, null);

            holder = new ShoppingViewHolder();
            holder.itemCategoryHeader = (TextView) convertView.findViewById(R.id.item_category_header);
            // Theme colours are applied only when a row is inflated, since recycled rows keep
            // them.
            holder.itemCategoryHeader.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("title_bar_background"));
            holder.itemCategoryHeader.setTextColor(SingleAppConfig.getInstance().colorForKey("title_bar_text"));
            holder.title = (TextView) convertView.findViewById(R.id.shopping_title);
            holder.title.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content_heading"));
            holder.description = (TextView) convertView.findViewById(R.id.shopping_description);
            holder.description.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
            holder.addressIcon = (LinearLayout) convertView.findViewById(R.id.address_icon);
            holder.address = (TextView) convertView.findViewById(R.id.shopping_address);
            holder.address.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
            holder.distance = (TextView) convertView.findViewById(R.id.shopping_distance);
            holder.distance.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
            holder.content = (TextView) convertView.findViewById(R.id.shopping_content);
            holder.content.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
            holder.starRating = (RatingBar) convertView.findViewById(R.id.star_rating);
            holder.priceRating = (RatingBar) convertView.findViewById(R.id.price_rating);
            holder.price = (TextView) convertView.findViewById(R.id.shopping_price);
            holder.price.setTextColor(SingleAppConfig.getInstance().colorForKey("itinerary_item_add"));
            holder.buttons = (View) convertView.findViewById(R.id.shopping_buttons);
            holder.addToItinerary = (Button) convertView.findViewById(R.id.add_to_itinerary);
            holder.addToItinerary.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
            holder.addToItinerary.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
            holder.website = (Button) convertView.findViewById(R.id.website);
            holder.website.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
            holder.website.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
            holder.websiteGroup = convertView.findViewById(R.id.website_group);
            holder.call = (Button) convertView.findViewById(R.id.call);
            holder.call.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
            holder.call.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
            holder.callGroup = convertView.findViewById(R.id.call_group);
            holder.arrow = (TextView) convertView.findViewById(R.id.arrow);
            holder.itemText1 = (TextView) convertView.findViewById(R.id.explore_shopping_item_text_1);
            holder.itemText1.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
            holder.itemText1.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
            holder.itemText2 = (TextView) convertView.findViewById(R.id.explore_shopping_item_text_2);
            holder.itemText2.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
            holder.itemText2.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
            holder.itemText3 = (TextView) convertView.findViewById(R.id.explore_shopping_item_text_3);
            holder.itemText3.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
            holder.itemText3.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
            holder.view1 = convertView.findViewById(R.id.view_1);
            holder.view1.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("list_divider"));
            holder.listingButtonsHolder = (LinearLayout) convertView.findViewById(R.id.listing_buttons_holder);
            holder.listingImageView = (ImageView) convertView.findViewById(R.id.shopping_item_image);
            holder.addToItineraryHolder = (LinearLayout) convertView.findViewById(R.id.add_to_itinerary_holder);
            holder.starRatingImage = (ImageView) convertView.findViewById(R.id.star_rating_image);
            holder.logoImage = (ImageView) convertView.findViewById(R.id.logo_image);

            convertView.setTag(holder);
        }

        // Clear buttons
        holder.listingButtonsHolder.removeAllViews();


        holder.title.setText(item.getName());
        holder.description.setText(item.getDescription());

        holder.address.setText(item.getAddress());
        // Shows the raw double distance followed by the miles string.
        holder.distance.setText(item.getDistance() + this.context.getString(R.string.miles));
        holder.starRating.setRating(item.getStarRating());
        holder.priceRating.setRating(item.getPriceRating());
        // toBigInteger drops the fraction, so a price of 19.99 shows as "from $19".
        holder.price.setText("from $" + item.getPrice().toBigInteger().toString());

        // Each optional view is hidden first and shown only if this item qualifies, so a recycled
        // row never keeps the state of the item it showed before. If the image load throws, the
        // image simply stays hidden.
        holder.listingImageView.setVisibility(View.GONE);
        if (item.getImageLink() != null && item.getImageLink().startsWith("http")) {
            String imageUrl = item.getImageLink();
            try {
                ImageUtils.LoadImageFromUrl(mainContext, holder.listingImageView, imageUrl);
                holder.listingImageView.setVisibility(View.VISIBLE);
            } catch(Exception e) {
            }
        }

        holder.starRating.setVisibility(View.GONE);
        holder.priceRating.setVisibility(View.GONE);
        holder.price.setVisibility(View.GONE);

        if (item.getStarRating() > 0) {
            holder.starRating.setVisibility(View.VISIBLE);
        }

        if (item.getPrice().compareTo(BigDecimal.ZERO) > 0) {
            holder.price.setVisibility(View.VISIBLE);
        }

        // A distance of 0 or a latitude of 0 is treated as having no location, and the distance
        // text is hidden.
        if (item.getDistance() == 0 || item.getLatitude() == 0) {
            holder.distance.setVisibility(View.GONE);
        } else {
            holder.distance.setVisibility(View.VISIBLE);
        }

        // Builds a fresh itinerary item from the listing so it can be looked up in the manager and
        // added by the click listener.
        final ItineraryItem itineraryItem = new ItineraryItem(item);

        holder.addToItinerary.setText(this.context.getString(R.string.add_to_itineraty));
        holder.addToItinerary.setContentDescription("Add " + item.getName() + " to itinerary");
        // An item already in the itinerary gets a null listener, so a recycled row cannot keep
        // another item's add action.
        if (ItineraryListManager.getManager().inItinerary(itineraryItem)) {
            holder.addToItinerary.setText(this.context.getString(R.string.in_itineraty));
            holder.addToItinerary.setContentDescription(item.getName() + " in itinerary");
            holder.addToItinerary.setOnClickListener(null);
        } else {
            holder.addToItinerary.setOnClickListener(new AddToItineraryListener(this.context, itineraryItem, holder.addToItinerary));
        }

        if (!item.getShowAddToItinerary()) {
            holder.addToItineraryHolder.setVisibility(View.GONE);
        } else {
            holder.addToItineraryHolder.setVisibility(View.VISIBLE);
        }

        if (StringUtils.isEmpty(item.getAddress())) {
            holder.addressIcon.setVisibility(View.GONE);
        } else {
            holder.addressIcon.setVisibility(View.VISIBLE);
            holder.addressIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity activity = (MainActivity)context;
                    // Builds a geo URI that searches for the address with the name in brackets;
                    // resolveActivity checks that some app can handle it before starting it.
                    String mapUri = String.format(Locale.ENGLISH, "geo:0,0?q=%s(%s)", item.getAddress(), item.getName());
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mapUri));
                    if (intent.resolveActivity(activity.getPackageManager()) != null) {
                        activity.startActivity(intent);
                    } else {
                        Toast.makeText(activity, "No App found to open Map", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

        if (StringUtils.isEmpty(item.getWebsite())) {
            holder.websiteGroup.setVisibility(View.GONE);
        } else {
            holder.websiteGroup.setVisibility(View.VISIBLE);
            holder.website.setContentDescription(item.getName() + " website");
            holder.website.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    goToWebsite(item);
                }
            });
        }

        // The label is replaced only when it is non-empty; otherwise the button keeps whatever
        // text it already has.
        if(item.getWebsiteLabel() != null && item.getWebsiteLabel().length() > 0 ) {
            holder.website.setText(item.getWebsiteLabel());
        }

        if (StringUtils.isEmpty(item.getPhone())) {
            holder.callGroup.setVisibility(View.GONE);
        } else {
            holder.callGroup.setVisibility(View.VISIBLE);
            holder.call.setContentDescription("Call " + item.getName());
            holder.call.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The phone number is shown in an OK/Cancel prompt, and OnCallListener
                    // receives the same number for when the user confirms.
                    Prompt.showOkCancelDialog(context, context.getString(R.string.prompt_confirmation), item.getPhone(), new OnCallListener(context, item.getPhone()));
                }
            });
        }

        // A featured first row gets the recommendation header, and the first plain row after a
        // featured row gets the other-items header. Each header depends on the previous item, so
        // it only comes out right when featured items are grouped at the top.
        if (position == 0 && item.isFeatured()) {
            holder.itemCategoryHeader.setVisibility(View.VISIBLE);
            holder.itemCategoryHeader.setText(item.getCategoryTitle().toUpperCase() + " " + context.getString(R.string.item_recommendation));
        } else if (position > 0 && !item.isFeatured() && items.get(position-1).isFeatured()) {
            holder.itemCategoryHeader.setVisibility(View.VISIBLE);
            holder.itemCategoryHeader.setText(context.getString(R.string.other_area_items) + " " + item.getCategoryTitle().toUpperCase());
        } else {
            holder.itemCategoryHeader.setVisibility(View.GONE);
        }

        if (item.getButtons() != null && item.getButtons().size() > 0) {
            // Buttons are split into pairs, and each pair is inflated into its own two-slot
            // layout.
            List<List<ListingButtonItem>> buttonsSet = GetButtonListPartitions(item, 2);
            holder.listingButtonsHolder.setVisibility(View.VISIBLE);
            for (List<ListingButtonItem> buttons : buttonsSet) {
                View layout = LayoutInflater.from(this.context).inflate(R.layout.listing_button_list, null);
                for (int i = 0; i < buttons.size(); i++) {
                    setButton(layout, buttons.get(i), i);
                    // A single-button row hides the second icon and label. This check runs inside
                    // the loop, but only for the last chunk of an odd-sized list.
                    if (buttons.size() == 1) {
                        GDTextView gdTextView = ((GDTextView) layout.findViewById(R.id.listing_button_icon_2));
                        gdTextView.setVisibility(View.GONE);
                        GDButton btn = ((GDButton) layout.findViewById(R.id.listing_button_label_2));
                        btn.setVisibility(View.GONE);
                    }
                }
                holder.listingButtonsHolder.addView(layout);
            }
        } else {
            holder.listingButtonsHolder.setVisibility(View.GONE);
        }

        // Only provider id 2 gets the ribbon image and logo; for any other id both are hidden,
        // which matters on recycled rows.
        if(item.getListingProviderId() == 2) {
            setUpYelpListing(item, holder);
        } else {
            holder.starRatingImage.setVisibility(View.GONE);
            holder.logoImage.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Replaces the RatingBar with a ribbon drawable chosen from the star rating rounded to the
     * nearest half. The 0 ribbon is set first, so any rounded value not listed, such as one above
     * 5, keeps it. Ratings of 1 and 1.5 share one drawable. The logo opens the listing's website
     * through goToWebsite.
     */
    private void setUpYelpListing(ListingItem listingItem, ShoppingViewHolder holder) {

        // Hide start rating and setup custom star image
        holder.starRating.setVisibility(View.GONE);
        double rating = nearestHalfOrInteger(listingItem.getStarRating());
        holder.starRatingImage.setImageResource(R.drawable.yelp_ribbon_large_32_0);

        if (rating == 0.5) {
            holder.starRatingImage.setImageResource(R.drawable.yelp_ribbon_large_32_half);
        } else if (rating == 1 || rating == 1.5) {
            holder.starRatingImage.setImageResource(R.drawable.yelp_ribbon_large_32_1_half);
        } else if (rating == 2) {
            holder.starRatingImage.setImageResource(R.drawable.yelp_ribbon_large_32_2_2);
        } else if (rating == 2.5) {
            holder.starRatingImage.setImageResource(R.drawable.yelp_ribbon_large_32_2_half);
        } else if (rating == 3) {
            holder.starRatingImage.setImageResource(R.drawable.yelp_ribbon_large_32_3);
        } else if (rating == 3.5) {
            holder.starRatingImage.setImageResource(R.drawable.yelp_ribbon_large_32_3_half);
        } else if (rating == 4) {
            holder.starRatingImage.setImageResource(R.drawable.yelp_ribbon_large_32_4);
        } else if (rating == 4.5) {
            holder.starRatingImage.setImageResource(R.drawable.yelp_ribbon_large_32_4_half);
        } else if (rating == 5) {
            holder.starRatingImage.setImageResource(R.drawable.yelp_ribbon_large_32_5);
        }

        holder.starRatingImage.setVisibility(View.VISIBLE);

        // Setup logo image
        holder.logoImage.setImageResource(R.drawable.yelp_logo);
        holder.logoImage.setOnClickListener(view -> goToWebsite(listingItem));
        holder.logoImage.setVisibility(View.VISIBLE);
   }

   /**
    * Returns the integer or half nearest to the number, choosing the integer on a tie. For 3.7:
    * integer 4 is 0.3 away, half 3.5 is 0.2 away, so it returns 3.5. For 3.9: 4 is 0.1 away, 3.5
    * is 0.4 away, so it returns 4. For 3.75 both are 0.25 away, so it returns 4.
    */
   private double nearestHalfOrInteger(double number) {
            // Math.round rounds halves upward, so 3.5 gives 4. That integer is then 0.5 away while
            // half1 is 0 away, so 3.5 is still returned.
            double integer = Math.round(number);
            double half1 = Math.floor(number) + 0.5;
            double half2 = Math.ceil(number) - 0.5;

            // calculate the distances to the nearest integer and the nearest half numbers
            double distanceInt = Math.abs(number - integer);
            double distance1 = Math.abs(number - half1);
            double distance2 = Math.abs(number - half2);

            // prefer a half number only if it is closer than the nearest integer
            if (distance1 < distanceInt) {
                return half1;
            } else if (distance2 < distanceInt) {
                return half2;
            } else {
                return integer;
            }
    }


   /**
    * Uses the listing's flag to choose between an in-app CustomPageLinkFragment and
    * Utils.goToWebsite.
    */
   private void goToWebsite(ListingItem listingItem) {
       if(listingItem.useInternalWebBrowser()) {
           ((MainActivity) context).startFragment(new CustomPageLinkFragment(13, listingItem.getWebsite()), "Custom-From Link", null, null, null);
       }
       else {
           Utils.goToWebsite(context, listingItem.getWebsite());
       }
   }

    /**
     * Splits the buttons into consecutive chunks of chunkSize, with a shorter last chunk. For
     * example, 5 buttons with size 2 give index ranges [0,2), [2,4) and [4,5). The chunks are
     * subList views of the item's own button list.
     */
    public List<List<ListingButtonItem>> GetButtonListPartitions(ListingItem listingItem, int chunkSize) {
        List<List<ListingButtonItem>> buttonItems = new ArrayList<>();

        for (int i = 0; i < listingItem.getButtons().size(); i += chunkSize) {
            buttonItems.add(listingItem.getButtons().subList(i, Math.min(i + chunkSize, listingItem.getButtons().size())));
        }

        return buttonItems;
    }


    /**
     * Fills slot 1 or slot 2 of a button-row layout depending on partition. Only 0 and 1 are
     * handled, so chunks passed here must hold no more than two buttons, as the chunk size 2 in
     * getView ensures.
     */
    private void setButton(View layout, final ListingButtonItem bItem, int partition) {
        GDTextView icon = null;
        GDButton text = null;
        if (partition == 0) {
            icon = ((GDTextView) layout.findViewById(R.id.listing_button_icon_1));
            text = ((GDButton) layout.findViewById(R.id.listing_button_label_1));
        } else  if (partition == 1) {
            icon = ((GDTextView) layout.findViewById(R.id.listing_button_icon_2));
            text = ((GDButton) layout.findViewById(R.id.listing_button_label_2));
        }

        // The icon string is parsed as HTML before it is shown.
        icon.setText(Html.fromHtml(bItem.getButtonIcon()));
        icon.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
        icon.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
        text.setText(bItem.getButtonLabel().toUpperCase());
        text.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
        text.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));

        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Note the flag is the reverse of goToWebsite's: here a true flag opens the system
                // browser, and false opens the in-app fragment.
                if(bItem.getOpenInSystemBrowser()) {
                    Utils.goToWebsite(context, bItem.getButtonLink());
                }
                else {
                    ((MainActivity) context).startFragment(new CustomPageLinkFragment(13, bItem.getButtonLink()), "Custom-From Link", null, null, null);
                }
            }
        });
    }
}
