/*
 * Binds Event models into list rows, reusing the same explore_discounts_item layout and view ids
 * as the discount rows. getView delegates to the static getConvertView, which inflates or reuses
 * the row, caches its views in an EventViewHolder kept as the row's tag and applies
 * SingleAppConfig colours. It then fills the name, date line, content, itinerary button, image,
 * website button and times line from the event. Itinerary membership is read from the
 * ItineraryListManager singleton, which the constructor loads.
 */
package com.seltetor.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.book.CustomPageLinkFragment;
import com.seltetor.listeners.AddToItineraryListener;
import com.seltetor.managers.ItineraryListManager;
import com.seltetor.models.Event;
import com.seltetor.models.ItineraryItem;
import com.seltetor.utils.ImageUtils;
import com.seltetor.utils.StringUtils;
import com.seltetor.utils.Utils;

public class EventAdapter extends ListViewAdapter<Event> {

	static final private String DATE_FORMAT = "EEE / MMM dd, yyyy";
	
	public EventAdapter(Context context) {
		super(context);
		// Loads the shared itinerary manager with this context before any row is bound; every row
		// then checks membership against it.
		ItineraryListManager.getManager().loadData(context);
	}

	@Override
	public View getView(int position, View c, ViewGroup parent) {
		// isRecyclable is false here, so a fresh row is inflated on every call.
		return getConvertView(context, items.get(position), c, parent, false);
	}

	/**
	 * context must be a MainActivity, as it is cast at once. Reuse happens only for a non-null c
	 * with isRecyclable true, and then c's tag must be an EventViewHolder, so only rows built here
	 * can be recycled.
	 */
	public static View getConvertView(Context context, final Event offer, View c, ViewGroup parent, boolean isRecyclable) {
		MainActivity act = (MainActivity) context;
		EventViewHolder holder;
		if (c == null || !isRecyclable) {
			// Uses the same layout as the discount adapter, so the holder fields map onto
			// discount_* ids.
			c = LayoutInflater.from(context).inflate(R.layout.explore_discounts_item, null);
			holder = new EventViewHolder();
			// TextView
			holder.title = (TextView) c.findViewById(R.id.discount_title);
			holder.title.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content_heading"));
			holder.discountDate = (TextView) c.findViewById(R.id.discount_date);
			holder.discountDate.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
			holder.startDate = (TextView) c.findViewById(R.id.discount_startDate);
			holder.startDate.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
			holder.endDate = (TextView) c.findViewById(R.id.discount_endDate);
			holder.endDate.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
			holder.content = (TextView) c.findViewById(R.id.discount_content);
			holder.content.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
			// Button
			holder.addToItinerary = (Button) c.findViewById(R.id.add_to_itinerary);
			holder.addToItinerary.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
			holder.addToItinerary.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
			holder.website = (Button) c.findViewById(R.id.website);
			holder.website.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
			holder.website.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
			holder.websiteGroup = (View)c.findViewById(R.id.website_group);
			holder.moreOrLess = (Button) c.findViewById(R.id.more_or_less);
			holder.moreOrLess.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
			holder.arrow = (TextView) c.findViewById(R.id.arrow);
			holder.arrow.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
			// Container
			holder.container = (LinearLayout) c.findViewById(R.id.container);
			// Line
			holder.horizontalLine = (ImageView) c.findViewById(R.id.discount_horizontal_line);
			holder.moreContainer = (LinearLayout) c.findViewById(R.id.discount_more_container);
			holder.textView1 = (TextView) c.findViewById(R.id.explore_discounts_text_1);
			holder.textView1.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
			holder.textView1.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
			holder.textView2 = (TextView) c.findViewById(R.id.explore_discounts_text_2);
			holder.textView2.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
			holder.textView2.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
			holder.view1 = (View)c.findViewById(R.id.view_1);
			holder.view1.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("list_divider"));
			holder.discountTimes = (TextView) c.findViewById(R.id.discount_times);
			holder.discountTimes.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
			holder.listingImageView = (ImageView) c.findViewById(R.id.discount_item_image);
			
			
			c.setTag(holder);
		} else {
			holder = (EventViewHolder) c.getTag();
		}

		holder.title.setText(offer.getName());
		holder.discountDate.setText(offer.getDiscountDate("EEE, MMM dd, yyyy"));
		// Start date, end date and the divider line are always hidden for events.
		holder.startDate.setVisibility(View.GONE);
		holder.endDate.setVisibility(View.GONE);
		holder.horizontalLine.setVisibility(View.GONE);
		
		// getDiscountContent takes the context and is called twice, once for the empty check and
		// once for the text. Empty content hides the container, the extra container and the
		// toggle.
		if (StringUtils.isEmpty(offer.getDiscountContent(context))) {
			holder.container.setVisibility(View.GONE);
			holder.moreContainer.setVisibility(View.GONE);
			holder.moreOrLess.setVisibility(View.GONE);
		} else {
			holder.content.setVisibility(View.VISIBLE);
			holder.content.setText(offer.getDiscountContent(context));
		}

		ItineraryItem item = new ItineraryItem(offer);
		holder.addToItinerary.setText(context.getString(R.string.add_to_itineraty));
		// Events already in the itinerary only get the in-itinerary label. The others get an
		// AddToItineraryListener that also receives the event's future dates, unlike the discount
		// rows.
		if (ItineraryListManager.getManager().inItinerary(item)) {
			holder.addToItinerary.setText(context.getString(R.string.in_itineraty));
		} else {
			holder.addToItinerary.setOnClickListener(new AddToItineraryListener(context, item, holder.addToItinerary, offer.getFutureEventDates()));
		}

		// Only links starting with "http" are loaded; exceptions from the loader are discarded,
		// and the image view keeps its prior visibility.
		if (offer.getImageLink() != null && offer.getImageLink().startsWith("http")) {
			String link = offer.getImageLink();
			try {
				ImageUtils.LoadImageFromUrl(act, holder.listingImageView, link);
				holder.listingImageView.setVisibility(View.VISIBLE);
			} catch (Exception e) {
			}
		}

		// True only for a non-empty website beginning with "http". For example, a value starting
		// "https" qualifies, while a bare host name does not and hides the whole website group.
		if (!StringUtils.isEmpty(offer.getWebsite()) && (StringUtils.isEmpty(offer.getWebsite()) || offer.getWebsite().startsWith("http"))) {
			holder.website.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The event decides whether the address opens in an in-app page fragment or
					// goes to Utils.goToWebsite.
					if (offer.useInternalWebBrowser()) {
						((MainActivity) context).startFragment(new CustomPageLinkFragment(13, offer.getWebsite()), "Custom-From Link", null, null, null);
					} else {
						Utils.goToWebsite(context, offer.getWebsite());
					}
				}
			});
		} else {
			holder.websiteGroup.setVisibility(View.GONE);
		}
		
		// A non-empty label replaces the button's text; otherwise the layout text remains.
		if (offer.getWebsiteLabel() != null && offer.getWebsiteLabel().length() > 0) {
			holder.website.setText(offer.getWebsiteLabel());
		}
		
		// getDiscountTimes must return non-null, since its length is read directly. An empty
		// string hides the line, and any other value is shown.
		if(offer.getDiscountTimes().length()==0){
			holder.discountTimes.setVisibility(View.GONE);
		}else{
			holder.discountTimes.setText(offer.getDiscountTimes());
			holder.discountTimes.setVisibility(View.VISIBLE);
		}

		final EventViewHolder finalHolder = holder;
		// Unlike discount rows, the toggle keeps whatever visibility the layout or the
		// empty-content branch gave it. Clicking flips the container, swaps the text between the
		// view-more and view-less strings, and swaps the arrow between down and up.
		holder.moreOrLess.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (finalHolder.container.getVisibility() == View.GONE) {
					finalHolder.container.setVisibility(View.VISIBLE);
					finalHolder.moreOrLess.setText(context.getString(R.string.view_less_details));
					finalHolder.arrow.setText(R.string.arrow_up);
				} else {
					finalHolder.container.setVisibility(View.GONE);
					finalHolder.moreOrLess.setText(context.getString(R.string.view_more_details));
					finalHolder.arrow.setText(R.string.arrow_down);
				}

			}
		});
		return c;
	}

	/**
	 * Holds one row's child views, created per inflation and stored in the row's tag; it adds
	 * discountTimes to the fields the discount holder has.
	 */
	public static class EventViewHolder {
		public TextView title;
		public TextView discountDate;
		public TextView startDate;
		public TextView endDate;
		public TextView content;
		public LinearLayout container;
		public LinearLayout moreContainer;
		public ImageView horizontalLine;
		public Button addToItinerary;
		public Button website;
		public View websiteGroup;
		public Button moreOrLess;
		public TextView arrow;
		public TextView textView1;
		public TextView textView2;
		public View view1;
		public TextView discountTimes;
		public ImageView listingImageView;
	}

}
