/*
 * Binds HotelOffer items to offer rows, each with a title, a description, a remote image and a
 * check-rates button that opens the offer link. Rows use the view holder pattern: styling and the
 * screen-config opacity lookup run once per inflated view, while the text, image and click
 * listener are rebound on every call. The context must be a MainActivity, because it is cast to
 * get the layout, the opacity and fragment navigation.
 */
package com.seltetor.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.book.CustomPageLinkFragment;
import com.seltetor.models.HotelOffer;
import com.seltetor.models.ScreenConfig;
import com.seltetor.utils.StringUtils;
import com.seltetor.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class OfferAdapter extends ListViewAdapter<HotelOffer> {

	public OfferAdapter(Context context) {
		super(context);
	}

	/**
	 * Caches the row's child views in the row tag, so recycled rows skip findViewById.
	 */
	public class ViewHolder {
		public TextView offerTitle;
		public TextView offerContent;
		public ImageView offerImage;
		public Button checkRates;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		final ViewHolder holder;
		if (view == null) {
			RelativeLayout mainLayout = ((MainActivity) context)
					.getMainLayout();
			//this line is to retrieve the opacity of buttons
			ScreenConfig screenConfig = Utils.applyScreenSettings(
					(MainActivity) context, mainLayout, "PropertyOfferFragment");

			view = LayoutInflater.from(context).inflate(
					R.layout.property_item_offer, null);
			holder = new ViewHolder();
			holder.offerTitle = (TextView) view.findViewById(R.id.offer_title);
			holder.offerTitle.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content_heading"));

			holder.offerContent = (TextView) view
					.findViewById(R.id.offer_content);
			holder.offerContent.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
			holder.offerImage = (ImageView) view.findViewById(R.id.offer_image);
			holder.checkRates = (Button) view.findViewById(R.id.check_rates);
			holder.checkRates.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
			//apply the tile opacity to the button
			if(screenConfig.getHasTransparentTiles()){
				int opacity = ((MainActivity) context).getTransparentTilesOpacity();
				holder.checkRates.getBackground().setAlpha(opacity);
			}
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		final HotelOffer offer = items.get(position);
		holder.offerTitle.setText(offer.getTitle());
		holder.offerContent.setText(offer.getDescription());
		displayImage(offer.getImage(), holder.offerImage);
		// Set on each bind so that a recycled row's button captures the current offer, not the one
		// it first showed; an empty link makes the click do nothing.
		holder.checkRates.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!StringUtils.isEmpty(offer.getLink())) {
					((MainActivity) context)
							.startFragment(new CustomPageLinkFragment(
									8, offer
											.getLink()), "Custom-From Link", null,null,null);
				}
			}
		});

		return view;
	}

	private void displayImage(String imgUrl, ImageView imageView) {
		// RGB_565 stores two bytes per pixel instead of four, which halves bitmap memory but drops
		// alpha; disk caching lets images reload without another download.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		ImageLoader.getInstance().displayImage(imgUrl, imageView, options);
	}
}
