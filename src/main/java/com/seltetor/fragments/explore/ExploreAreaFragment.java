/*
 * Builds the explore-area screen: a weather panel, a search box and a set of menu tiles.
 * onCreateView inflates the layout, colors each view from SingleAppConfig and stores the
 * ScreenConfig. getData then loads the menu items, draws them, and only after that requests the
 * weather, so both results end up in shared fields. updateUi redraws both parts from those fields,
 * and the tiles appear either as a three-column grid or as table rows, depending on the screen
 * configuration. Taps on tiles, the search button and the weather panel hand off to MainActivity
 * to open other screens.
 */
package com.seltetor.fragments.explore;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.ExploreBaseFragment;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.book.CustomPageLinkFragment;
import com.seltetor.models.MenuItem;
import com.seltetor.models.ScreenConfig;
import com.seltetor.models.Weather;
import com.seltetor.sdk.AppComponentsAPI;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.ModelResult;
import com.seltetor.sdk.WeatherAPI;
import com.seltetor.utils.StringUtils;
import com.seltetor.utils.TileBackgroundUtils;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.GDButton;
import com.seltetor.widgets.RectButton;
import com.seltetor.widgets.dialogs.Prompt;

import java.util.ArrayList;
import java.util.List;

public class ExploreAreaFragment extends ExploreBaseFragment implements View.OnClickListener, View.OnFocusChangeListener{

	public final static String Tag = "Explore Area";
	
	private TextView weatherAddr;
	private TextView temperature;
	private TextView temperatureFeel;
	private TextView temperatureHigh;
	private TextView temperatureLow;
	private TextView weatherDes;
	private TextView weatherIcon;
	private LinearLayout buttons;
	private GDButton search;
	private EditText searchBox;
	private View view1,view2,view3;
	private TextView textView1,textView2,textView3;
	
	/**
	 * Filled by the menu-items callback and null until then; both the grid builder and the table
	 * builder read it.
	 */
	private List<MenuItem> menuItems;
	/**
	 * Set by the weather callback; updateWeather changes nothing while it is null.
	 */
	private Weather weather;
	
	private View weatherContainer;
	private RelativeLayout mainLayout;
	/**
	 * Returned by Utils.applyScreenSettings in onCreateView. Its tile presentation and
	 * transparent-tiles flag decide how tiles are built, so tile building must run after
	 * onCreateView.
	 */
	private ScreenConfig screenConfig;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with a null parent; the screen settings are applied to the activity's main
		// layout, not to this view.
		View v=inflater.inflate(R.layout.f_explore_area, null);
		findViews(v);
		screenConfig = Utils.applyScreenSettings((MainActivity)getActivity(), mainLayout, "ExploreAreaFragment");
		return v;
	}

	private void findViews(View v) {
		mainLayout = ((MainActivity)getActivity()).getMainLayout();
		
		temperature = (TextView) v.findViewById(R.id.temperature);
		// These initial readings, each with the unit suffix, stay visible until updateWeather
		// replaces them.
		temperature.setText("72"+getString(R.string.temperature_unit));
		((GradientDrawable)temperature.getBackground()).setColor(SingleAppConfig.getInstance().colorForKey("explore_temperature_round_background"));
		
		temperatureFeel = (TextView) v.findViewById(R.id.temperature_feel);
		temperatureFeel.setTextColor(SingleAppConfig.getInstance().colorForKey("weather_description_color"));
		temperatureFeel.setText("73"+getString(R.string.temperature_unit));
		
		temperatureHigh = (TextView) v.findViewById(R.id.temperature_high);
		temperatureHigh.setTextColor(SingleAppConfig.getInstance().colorForKey("weather_description_color"));
		temperatureHigh.setText("84"+getString(R.string.temperature_unit));
		
		temperatureLow = (TextView) v.findViewById(R.id.temperature_low);
		temperatureLow.setTextColor(SingleAppConfig.getInstance().colorForKey("weather_description_color"));		
		temperatureLow.setText("62"+getString(R.string.temperature_unit));
		
		weatherAddr = (TextView) v.findViewById(R.id.weather_address);
		weatherAddr.setTextColor(SingleAppConfig.getInstance().colorForKey("weather_description_color"));
		weatherDes = (TextView) v.findViewById(R.id.weather_des);
		weatherIcon = (TextView) v.findViewById(R.id.weather_icon);
		weatherIcon.setTextColor(SingleAppConfig.getInstance().colorForKey("weather_icon_color"));		
		
		buttons = (LinearLayout) v.findViewById(R.id.buttons);
		searchBox = (EditText) v.findViewById(R.id.search_box);
		// The background is cast to GradientDrawable so that a 5 px stroke in the secondary button
		// color can be drawn around the box; a background of any other drawable type would make
		// the cast throw.
		GradientDrawable drawable = (GradientDrawable)searchBox.getBackground();
		drawable.setStroke(5, SingleAppConfig.getInstance().colorForKey("secondary_button_background"));
		search = (GDButton) v.findViewById(R.id.search_button);
		search.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("secondary_button_background"));
		search.setTextColor(SingleAppConfig.getInstance().colorForKey("secondary_button_text"));
		
		// The fragment handles clicks on both the search button and the weather panel, and onClick
		// tells them apart by view id.
		search.setOnClickListener(this);
		weatherContainer = v.findViewById(R.id.weather_container);
		weatherContainer.setOnClickListener(this);
		// Focus changes on the search box drive the keyboard hiding in onFocusChange.
		searchBox.setOnFocusChangeListener(this);
		weatherDes.setTextColor(SingleAppConfig.getInstance().colorForKey("body_heading"));
		
		view1 = v.findViewById(R.id.view1);
		view1.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("explore_temperature_seperator"));
		view2 = v.findViewById(R.id.view2);
		view2.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("explore_temperature_seperator"));
		view3 = v.findViewById(R.id.view3);
		view3.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("explore_temperature_seperator"));
		textView1 = (TextView)v.findViewById(R.id.text_view1);
		textView1.setTextColor(SingleAppConfig.getInstance().colorForKey("weather_description_color"));
		textView2 = (TextView)v.findViewById(R.id.text_view2);
		textView2.setTextColor(SingleAppConfig.getInstance().colorForKey("weather_description_color"));
		textView3 = (TextView)v.findViewById(R.id.text_view3);
		textView3.setTextColor(SingleAppConfig.getInstance().colorForKey("weather_description_color"));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_button:
			// An empty search term shows an info prompt instead of navigating; otherwise the raw
			// text goes to the results screen under the key searchTerm.
			if (StringUtils.isEmpty(searchBox.getText().toString()))
				Prompt.showDialog(getActivity(), getString(R.string.prompt_info), getString(R.string.prompt_require_search_term));
			else {
				Bundle bundle = new Bundle();
				bundle.putString("searchTerm", searchBox.getText().toString());
				((MainActivity) getActivity()).startFragment(new ExploreSearchResultFragment(), "Explore Area-Search Results", null, bundle, null);
			}
			break;
		// Tapping the weather panel opens a custom page fragment built with the fixed argument 9.
		case R.id.weather_container:
			((MainActivity)getActivity()).startFragment(new CustomPageLinkFragment(9), "Custom-From Link", null, null, null);
			break;
		}
	}

	/**
	 * Loads the menu items, possibly from cache, and starts the weather request from inside the
	 * success callback, so weather is only fetched after the menu items arrive.
	 */
	@Override
	protected void getData() {
		new AppComponentsAPI(getActivity()).exploreMenuItemsWithCache(new DefaultHttpCallback() {

			@Override
			public void onSuccess(ModelResult result) {
				// Returns early unless that is added, so no views are touched and no weather is
				// requested once the fragment is detached.
				if (!that.isAdded())
					return;
				menuItems = (List<MenuItem>) result.getList();
				updateAppComponents();
				getWeather();
			}
			
		});
	}

	private void getWeather() {
		new WeatherAPI(getActivity()).weatherWithCache(new DefaultHttpCallback() {

			@Override
			public void onSuccess(ModelResult result) {
				weather = (Weather) result.getObj();
				// dataGetted becomes true only when both the menu items and the weather are
				// non-null at this point.
				dataGetted = (menuItems != null && weather != null);
				updateWeather();
			}
		});
	}
	
	/**
	 * Redraws both parts from the stored fields without making a new request; each part does
	 * nothing while its data is still missing.
	 */
	@Override
	protected void updateUi() {
		updateAppComponents();
		updateWeather();
	}
	
	private void updateAppComponents() {
		// A null or empty list leaves the existing tiles untouched. The guard also keeps the grid
		// code from reading the last row of an empty row list.
		if (menuItems != null && menuItems.size() > 0) {
			// Clearing first lets this method run again from updateUi without duplicating tiles.
			if (buttons.getChildCount() > 0)
				buttons.removeAllViews();
			// 0: grid of tiles, 1: table rows
			if (screenConfig.getTilePresentation() == 0) {
				
				List<LinearLayout> lls = new ArrayList<LinearLayout>();
				for (int i=0; i<menuItems.size(); i++) {
					// Tiles with an image background have half-size stacking turned off before
					// they are built.
					if (menuItems.get(i).getUseImageBackground())
						menuItems.get(i).setStackHalfSize(false);
					// Every third item starts a new row, and item i goes into row i/3. With 7
					// items, rows 0 and 1 get three tiles each and row 2 gets one.
					if (i%3==0) {
						LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
						llParams.setMargins(0, 10, 0, 0);
						LinearLayout ll = new LinearLayout(getActivity());
						ll.setLayoutParams(llParams);
						lls.add(ll);
					}
					lls.get(i/3).addView(getRectButton(menuItems.get(i), i));
				}
				
				// The last row is padded with weighted empty views up to three cells. For 7 items
				// it holds 1 tile, so 2 spacers are added and that tile keeps one-third width
				// instead of stretching across the row.
				int remaining = lls.get(lls.size()-1).getChildCount();
				if (remaining < 3) {
					for (int i=0; i<3-remaining; i++) {
						View v = new View(getActivity());
						LinearLayout.LayoutParams vParams = new LinearLayout.LayoutParams(0, getActivity().getResources().getDimensionPixelSize(R.dimen.hotel_rect_height), 1.0f);
						v.setLayoutParams(vParams);
						lls.get(lls.size()-1).addView(v);
					}
				}
				
				for (LinearLayout l : lls) {
					buttons.addView(l);
				}
			} else if (screenConfig.getTilePresentation() == 1) {
				createExploreAreaTableLayout();
			}
		}	
	}
	
	/**
	 * Builds one weighted tile of fixed height, with margins set by its column index. Column 0
	 * gets 5 px on the right, column 1 gets 5 px on both sides and column 2 gets 5 px on the left,
	 * so neighbouring tiles sit 10 px apart and the outer edges stay flush.
	 */
	private View getRectButton(MenuItem menuItem, int index) {
		LinearLayout.LayoutParams bParams = new LinearLayout.LayoutParams(0, getActivity().getResources().getDimensionPixelSize(R.dimen.hotel_rect_height), 1.0f);
		switch (index%3) {
		case 0:
			bParams.setMargins(0, 0, 5, 0);
			break;
		case 1:
			bParams.setMargins(5, 0, 5, 0);
			break;
		case 2:
			bParams.setMargins(5, 0, 0, 0);
			break;
		}
		RectButton b = new RectButton(getActivity());
		b.setLayoutParams(bParams);
		// The label is shown only when the menu item asks for it.
		if (menuItem.getDisplayTileLabel()) {
			b.setButtonText(menuItem.getLabel());
			b.setButtonTextSize(getActivity().getResources().getDimensionPixelSize(R.dimen.hotel_rect_text_size));
		}

		b.setIconTextSize(getActivity().getResources().getDimensionPixelSize(R.dimen.text_size_40));
		// Tiles without an image use an HTML icon and a parsed background color, which must be in
		// a format Color.parseColor accepts or it throws; with transparent tiles the button
		// opacity becomes 0.7. Image tiles instead load their background asynchronously through
		// TileBackgroundUtils.
		if (!menuItem.getUseImageBackground()) {
			b.setIcon(Html.fromHtml(menuItem.getIcon()));
			b.setBgColor(Color.parseColor(menuItem.getBackgroundColor()));
			if (screenConfig.getHasTransparentTiles()) {
				b.setButtonOpacity(70.0/100);
			}
		}else {
			String[] urls = {menuItem.getImageBackgroundUrl()};
			new TileBackgroundUtils(b, menuItem, false).execute(urls);
		}
		// Icon and label colors are applied only when they are set and start with '#'; otherwise
		// this method leaves them unchanged.
		if (menuItem.getIconColor() != null && menuItem.getIconColor().startsWith("#")) {
			b.setIconColor(menuItem.getIconColor());
		}
		if (menuItem.getLabelColor() != null && menuItem.getLabelColor().startsWith("#")) {
			b.setLabelColor(menuItem.getLabelColor());
		}	
		b.setOnClickListener(new ExploreOnClickListener(menuItem));
		return b;
	}
	
	/**
	 * Keeps the menu item a tile or row was built for and passes it to MainActivity.navigate on
	 * click; both the grid and the table views use it.
	 */
	class ExploreOnClickListener implements View.OnClickListener {
		private MenuItem mMenuItem;
		
		public ExploreOnClickListener(MenuItem menuItem) {
			mMenuItem = menuItem;
		}
		
		@Override
		public void onClick(View v) {
			((MainActivity) getActivity()).navigate(mMenuItem);
		}
		
	}
	
	/**
	 * Returns when the fragment is detached or no weather has arrived. Each reading shows its
	 * value followed by the unit string, or a dash when it is empty; a temperature of 68 shows as
	 * 68 plus the unit.
	 */
	private void updateWeather() {
		if (!isAdded())
			return;
		if (weather == null)
			return; 
		if (!StringUtils.isEmpty(weather.getTemperature())) {
			temperature.setText(weather.getTemperature()+getString(R.string.temperature_unit));
		} else {
			temperature.setText("-");
		}
		if (!StringUtils.isEmpty(weather.getFeelsLike())) {
			temperatureFeel.setText(weather.getFeelsLike()+getString(R.string.temperature_unit));
		}else {
			temperatureFeel.setText("-");
		}
		if (!StringUtils.isEmpty(weather.getHigh())) {
			temperatureHigh.setText(weather.getHigh()+getString(R.string.temperature_unit));
		}else {
			temperatureHigh.setText("-");
		}
		if (!StringUtils.isEmpty(weather.getLow())) {
			temperatureLow.setText(weather.getLow()+getString(R.string.temperature_unit));
		}else {
			temperatureLow.setText("-");
		}
		// The address line is set only when the activity has a property, as city and state joined
		// by a comma; otherwise it keeps its earlier text.
		MainActivity activity = (MainActivity) getActivity();
		if (activity.getPropery() != null) {
			weatherAddr.setText(String.format("%s, %s", activity.getPropery().getCity(), activity.getPropery().getState()));
		}
		weatherDes.setText(weather.getDescription());
		weatherIcon.setText(Html.fromHtml(weather.getIcon()));
	}

	/**
	 * Only the search box registers this listener; whenever it loses focus, the soft keyboard is
	 * hidden.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (!searchBox.hasFocus()) {
			Utils.hideSoftInput(getActivity(), searchBox);
		}
	}

	@Override
	public String getScreenName() {
		return Tag;
	}
	
	/**
	 * Builds the list form: a divider on top, then each item as a clickable row followed by
	 * another divider, so n items give n rows and n+1 dividers. Each row holds the label on the
	 * left and a right-aligned > marker.
	 */
	private void createExploreAreaTableLayout() {
		TableLayout tableLayout = new TableLayout(getActivity());

		tableLayout.addView(getTableDivider());
		for (int i=0; i<menuItems.size(); i++) {		
			TableRow tRow = new TableRow(getActivity());
			TableRow.LayoutParams tParms = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,TableRow.LayoutParams.WRAP_CONTENT, 1.0f);
			tRow.setOnClickListener(new ExploreOnClickListener(menuItems.get(i)));
			tRow.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));	
			if (screenConfig.getHasTransparentTiles()) {
				// 70 percent opacity on the 0 to 255 alpha scale: 70*255/100 = 178.5, rounded to
				// 179.
				tRow.getBackground().setAlpha((int)Math.round(70*255.0/100));
			}
			tableLayout.addView(tRow);
			tableLayout.addView(getTableDivider());
			TextView tv1 = new TextView(getActivity());
			tv1.setText(menuItems.get(i).getLabel());
			tv1.setTextSize(TypedValue.COMPLEX_UNIT_PX, getActivity().getResources().getDimensionPixelSize(R.dimen.text_size_23));
			tv1.setPadding(30, 45, 0, 45);
			tv1.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
			tv1.setLayoutParams(tParms);
			
			TextView tv2 = new TextView(getActivity());
			tv2.setText(">");
			tv2.setTextSize(TypedValue.COMPLEX_UNIT_PX, getActivity().getResources().getDimensionPixelSize(R.dimen.text_size_23));
			tv2.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
			tv2.setGravity(Gravity.RIGHT);
			tv2.setPadding(0, 0, 45, 0);
			
			tRow.addView(tv1);
			tRow.addView(tv2);			
		}
		buttons.addView(tableLayout);
	}
	
	/**
	 * Returns a full-width divider 6 px tall in the button text color, placed between the table
	 * rows.
	 */
	private View getTableDivider() {
		View v = new View(getActivity());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 6);
		v.setLayoutParams(params);
		v.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
		return v;
	}
	
}
