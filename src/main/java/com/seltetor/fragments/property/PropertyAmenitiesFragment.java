/*
 * Shows the property's amenities as HTML in a WebView under a coloured heading. getData fetches an
 * Amenities object through PropertyAPI, records whether one arrived, and calls updateUi. updateUi
 * loads the HTML only when the amenities text is not empty by StringUtils.isEmpty; otherwise the
 * WebView keeps its initial content.
 */
package com.seltetor.fragments.property;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.PropertyBaseFragment;
import com.seltetor.models.Amenities;
import com.seltetor.models.ScreenConfig;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.ModelResult;
import com.seltetor.sdk.PropertyAPI;
import com.seltetor.utils.StringUtils;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.GDTextView;

public class PropertyAmenitiesFragment extends PropertyBaseFragment{
	public static final String Tag = "Property-Amenities";

	private MainActivity mainActivity;
	private RelativeLayout mainLayout;
	private ScreenConfig screenConfig;

	private WebView content;
	private GDTextView welcomeTitle;

	private Amenities amenities;
	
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
		View viewMain = inflater.inflate(R.layout.f_property_amenities, null);
		mainActivity = (MainActivity)getActivity();
		mainLayout = mainActivity.getMainLayout();
		screenConfig = Utils.applyScreenSettings((MainActivity)getActivity(), mainLayout, "PropertyAmenitiesFragment");
		mainActivity.setTitleBar(true, true, getResources().getString(R.string.amentites), SingleAppConfig.getInstance().getHotelName(), "PropertyAmenitiesFragment", null);
		
		content = (WebView)viewMain.findViewById(R.id.amentites_content);
		// A transparent WebView background lets the screen background applied by the screen
		// settings show behind the content.
		content.setBackgroundColor(Color.TRANSPARENT);
		welcomeTitle = (GDTextView) viewMain.findViewById(R.id.welcome_title);
		welcomeTitle.setTextColor(SingleAppConfig.getInstance().colorForKey("body_heading"));
		
		return viewMain;
	}
	
	@Override
	protected void getData() {
		PropertyAPI propertyAPI = new PropertyAPI(getActivity());
		propertyAPI.amenitiesWithCache(new DefaultHttpCallback(){
			@Override
			public void onSuccess(ModelResult result) {
				amenities = (Amenities)result.getObj();
				// Marks the data as loaded only for a non-null result.
				dataGetted = amenities != null;
				updateUi();
			}
		});
	}
	
	@Override
	protected void updateUi() {
		// A null Amenities object or empty text leaves the WebView untouched.
		if(amenities != null && !StringUtils.isEmpty(amenities.getAmenities())){
			// The text is loaded as an HTML document with a mime type of "text/html" and an
			// encoding of "utf-8".
			content.loadData(amenities.getAmenities(), "text/html", "utf-8");
		}
		
	}
}
