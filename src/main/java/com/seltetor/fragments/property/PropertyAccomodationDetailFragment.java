/*
 * Shows one accommodation's details: its name, a description, an image flipper and a row of action
 * buttons. onCreateView builds and colours the views, hides the map and directions buttons, and
 * keeps share only when a persisted flag allows it. getData reads the "accommodationId" argument
 * and, only when a network is available, fetches the details through PageContentAPI. Its callback
 * runs updateUi, which fills in the name, the description as HTML or plain text depending on
 * config, and one ImageView per image. onClick handles book and share only; map and directions
 * have no case.
 */
package com.seltetor.fragments.property;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.PropertyBaseFragment;
import com.seltetor.fragments.book.CustomPageLinkFragment;
import com.seltetor.models.AccommodationDetail;
import com.seltetor.models.Image;
import com.seltetor.models.ScreenConfig;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.ModelResult;
import com.seltetor.sdk.PageContentAPI;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.FlipperView;
import com.seltetor.widgets.GDTextView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class PropertyAccomodationDetailFragment extends PropertyBaseFragment implements android.view.View.OnClickListener{
	public static final String Tag = "Property-Accomodation Detail";
	
	private MainActivity mainActivity;
	private RelativeLayout mainLayout;
	private ScreenConfig screenConfig;

	private TextView aName;
	private TextView aDes;
	private FlipperView flipper;

	private View book;
	private View map;
	private View directions;
	private View share;
	
	private GDTextView accomName;
	private GDTextView unitAddress;

	
	private AccommodationDetail accommodation;
	
	/**
	 * Read from the fragment arguments in getData and passed to the share action. It stays 0 if
	 * getData never reaches that line.
	 */
	private int accommodationId;

	@Override
	public String getScreenName() {
		return Tag;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View viewMain = inflater.inflate(R.layout.f_property_accomodation_details, null);
		mainActivity = (MainActivity)getActivity();
		mainLayout = mainActivity.getMainLayout();
		screenConfig = Utils.applyScreenSettings((MainActivity)getActivity(), mainLayout, "PropertyAccomodationDetailFragment");
		// The title shows the hotel name from config rather than this fragment's Tag.
		mainActivity.setTitleBar(true, true, SingleAppConfig.getInstance().getHotelName(), "", "PropertyAccomodationDetailFragment", null);
		  
		// Must come after screenConfig is assigned, because findViews reads
		// screenConfig.getHasTransparentTiles().
		findViews(viewMain);
		
		
		//Hide not needed views for accommodation details
		map.setVisibility(View.GONE);
		directions.setVisibility(View.GONE);
		
		// Share stays visible only when this persisted boolean reads true.
		if (!Utils.getSharePersistentBoolean(PropertyAccomodationDetailFragment.this.getActivity(), "SHOW_ACCOMMODATIONS_SHARE_BUTTON"))
			share.setVisibility(View.GONE);
		
		return viewMain;
	}
	
	private void findViews(View parent){
		flipper = (FlipperView)parent.findViewById(R.id.flipper);
		book = parent.findViewById(R.id.book_now);
		book.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
		book.setOnClickListener(this);
		
		map = parent.findViewById(R.id.accommodations_view_map);
		map.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
		map.setOnClickListener(this);
		
		directions = parent.findViewById(R.id.accommodations_view_directions);
		directions.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
		directions.setOnClickListener(this);
		
		share = parent.findViewById(R.id.accommodations_share);
		share.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
		share.setOnClickListener(this);
		
		// aName and accomName both look up R.id.accomodation_name, so they refer to the same view.
		// The text set through aName gets the heading colour set through accomName.
		aName = (TextView)parent.findViewById(R.id.accomodation_name);
		aDes = (TextView)parent.findViewById(R.id.detail_content);
		aDes.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
		
		accomName = (GDTextView) parent.findViewById(R.id.accomodation_name);
		accomName.setTextColor(SingleAppConfig.getInstance().colorForKey("body_heading"));
		
		unitAddress = (GDTextView) parent.findViewById(R.id.unit_address);
		unitAddress.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
		
		GDTextView detailText1 = (GDTextView) parent.findViewById(R.id.property_accom_details_text_1);
		detailText1.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));

		// Applies one activity-wide opacity to all four button backgrounds. These are the colour
		// drawables just set above, and Drawable.setAlpha takes 0 (clear) to 255 (opaque).
		if(screenConfig.getHasTransparentTiles()){
			int opacity = mainActivity.getTransparentTilesOpacity();
			book.getBackground().setAlpha(opacity);
			map.getBackground().setAlpha(opacity);
			directions.getBackground().setAlpha(opacity);
			share.getBackground().setAlpha(opacity);
		}
	}
	
	
	@Override
	protected void getData() {
		// With no network, no request is made, accommodation stays null, and dataGetted is left
		// unchanged.
		if(Utils.isNetworkAvailable(getActivity())){
			// Bundle.getInt returns 0 when the key is absent, so a missing argument requests id 0.
			accommodationId = getArguments().getInt("accommodationId");
			PageContentAPI pageContentAPI = new PageContentAPI(getActivity());
			DefaultHttpCallback callback = new DefaultHttpCallback(){
				@Override
				public void onSuccess(ModelResult result) {
					accommodation = (AccommodationDetail)result.getObj();
					// Marks the data as loaded only for a non-null result, then renders whatever
					// arrived.
					dataGetted = accommodation != null;
					updateUi();
				}
			};
			pageContentAPI.accommodationDetailsWithCache(accommodationId, callback);
		}
	}
	
	@Override
	protected void updateUi(){
		if(accommodation != null){
			aName.setText(accommodation.getName());
						
			// The config flag decides whether the description's markup is rendered via
			// Html.fromHtml or shown as literal text.
			if (SingleAppConfig.getInstance().getAllowHtmlInRoomDescriptions()) {
				aDes.setText(Html.fromHtml(accommodation.getDescription()));
			} else {
				aDes.setText(accommodation.getDescription());
			}
			
				
			List<Image> images = accommodation.getImages();
			if(images != null && !images.isEmpty()){
				// Each image gets its own full-size, centre-cropped ImageView appended to the
				// flipper. The image loads asynchronously into that view.
				for(Image image : images){
					ImageView iv = new ImageView(getActivity());
					iv.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
					iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
					flipper.addFlipperView(iv);
					displayImage(image.getImageUrl(), iv);
				}
				flipper.setVisibility(View.VISIBLE);
			}else{
				// The flipper is collapsed when the image list is null or empty.
				flipper.setVisibility(View.GONE);
			}
		}
	}
	
	private void displayImage(String imageUrl, ImageView imageView){
		// Caches images on disk and shows a placeholder for an empty URL or a failed load. RGB_565
		// uses 2 bytes per pixel instead of 4 and has no alpha channel.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.cacheOnDisk(true)
		.showImageForEmptyUri(R.drawable.image_not_available)
		.showImageOnFail(R.drawable.image_not_available)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
	
		ImageLoader.getInstance().displayImage(imageUrl, imageView, options);
	}
	
	
	@Override
	public void onClick(View v) {
		MainActivity mainActivity = (MainActivity)getActivity();
		switch (v.getId()) {
		case R.id.book_now:
			// Ignored until details have loaded, because the booking URL comes from the
			// accommodation.
			if (accommodation == null)
				break;
			mainActivity.startFragment(new CustomPageLinkFragment(0, accommodation.getBookUrl()), "Custom-From Link", null, null, null);
			break;
		case R.id.accommodations_share:
			// Hands the type key, the id read in getData, and 0 to the activity's share routine.
			mainActivity.ShareData("UnitTypes", accommodationId, 0);
			break;
		}
	}
}
