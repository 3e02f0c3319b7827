/*
 * Lists accommodations with dropdown filters placed in the list header. getData fetches the
 * accommodations, renders them, and only then fetches the filters. dataGetted is therefore decided
 * after both requests have returned. updateAccommodations adds the items to the adapter,
 * intersects the id lists of every chosen filter value into the adapter's filter, and shows a
 * prompt when the adapter is empty. updateAccommodationFilters inflates one dropdown per filter,
 * preselects remembered choices, and stores new choices in filterValue.
 */
package com.seltetor.fragments.property;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.adapters.AccommodationsAdapter;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.PropertyBaseFragment;
import com.seltetor.listeners.FragmentResultListener;
import com.seltetor.models.Accommodation;
import com.seltetor.models.AccommodationFilter;
import com.seltetor.models.AccommodationFilterEntry;
import com.seltetor.models.AccommodationFilterValue;
import com.seltetor.models.ScreenConfig;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.ModelResult;
import com.seltetor.sdk.PageContentAPI;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.DropDownListView;
import com.seltetor.widgets.PagerListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PropertyAccomodationFragment extends PropertyBaseFragment{
	public static final String Tag = "Property-Accomodation";
	
	private MainActivity mainActivity;
	private RelativeLayout mainLayout;
	private ScreenConfig screenConfig;

	private PagerListView list;
	private TextView prompt;
	private LinearLayout filterContainer;
	private TextView title;
	
	private AccommodationsAdapter adapter;
	
	private List<AccommodationFilter> filters;
	private List<Accommodation> accommodations;
	
	@Override
	public String getScreenName() {
		return Tag;
	}
	
	/**
	 * Maps a filter key to its chosen value. The dropdown listener writes it under
	 * getFilterType(), and preselection reads it by getFilterName(), so the two must match for a
	 * choice to be shown again.
	 */
	private Map<String, AccommodationFilterValue> filterValue = new HashMap<String, AccommodationFilterValue>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View viewMain = inflater.inflate(R.layout.f_property_accomodation, null);
		mainActivity = (MainActivity)getActivity();
		mainLayout = mainActivity.getMainLayout();
		screenConfig = Utils.applyScreenSettings((MainActivity)getActivity(), mainLayout, "PropertyAccomodationFragment");
		mainActivity.setTitleBar(true, true, getResources().getString(R.string.accommodations), SingleAppConfig.getInstance().getHotelName(), "PropertyAccomodationFragment", null);

		
		list = (PagerListView)viewMain.findViewById(R.id.list);
		adapter = new AccommodationsAdapter(getActivity());
		
		// The header holds the filter container, the no-result prompt and the title, so they
		// scroll with the list. The footer shows the bottom logo.
		View listHeader = inflater.inflate(R.layout.property_header_accommodation, null);
		listHeader.findViewById(R.id.view_1).setBackgroundColor(SingleAppConfig.getInstance().colorForKey("list_divider"));
		filterContainer = (LinearLayout)listHeader.findViewById(R.id.filters);
		prompt = (TextView)listHeader.findViewById(R.id.no_result_prompt);
		prompt.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
		title = (TextView) listHeader.findViewById(R.id.property_header_accommodations_title);
		title.setTextColor(SingleAppConfig.getInstance().colorForKey("body_heading"));
		
		View listFooter = inflater.inflate(R.layout.layout_bottom_logo, null);
		list.addHeaderView(listHeader);
		list.addFooterView(listFooter);
		list.setAdapter(adapter);
		
		return viewMain;
	}
	
	@Override
	protected void getData() {
		PageContentAPI pageContentAPI = new PageContentAPI(getActivity());
		pageContentAPI.accommodationsWithCache(new DefaultHttpCallback(){
			@Override
			public void onSuccess(ModelResult result) {
				// The list may be null; updateAccommodations skips adding items in that case.
				accommodations = result.getList();
				updateAccommodations();
				// Filters are fetched only after accommodations arrive, so the check at dataGetted
				// sees both results.
				getFilters();
			}
		});
	}
	
	private void getFilters(){
		PageContentAPI pageContentAPI = new PageContentAPI(getActivity());
		pageContentAPI.accommodationFiltersWithCache(new DefaultHttpCallback(){
			@Override
			public void onSuccess(ModelResult result) {
				filters = result.getList();
				updateAccommodationFilters();
				// True only when both the accommodation list and the filter list came back
				// non-null.
				dataGetted = accommodations != null && filters != null;
			}
		});
	}
	
	@Override
	protected void updateUi() {
		// Re-runs both builders from the stored lists and filterValue.
		updateAccommodations();
		updateAccommodationFilters();
	}
	
	private void updateAccommodations(){
		if(accommodations != null){
			adapter.addItems(accommodations);
			adapter.notifyDataSetChanged();
		}
		// Intersect the accommodation ids of all selected filter values
		List<Integer> filterResultList = null;
		for(AccommodationFilterValue value : filterValue.values()){
			if(filterResultList == null){
				// The first value with ids is copied, so retainAll below narrows the copy rather
				// than the value's own list.
				if(value.getAccommodationIdsInFilter() != null) filterResultList = new ArrayList<Integer>(value.getAccommodationIdsInFilter());
			}else{
				// Example: chosen values with ids [1,2,3] and [2,3,4] leave [2,3]. A value with
				// null ids is skipped rather than emptying the result. With no usable values the
				// result stays null.
				if(value.getAccommodationIdsInFilter() != null) filterResultList.retainAll(value.getAccommodationIdsInFilter());
			}
		}
		adapter.setFilter(filterResultList);
		
		// The prompt's visibility follows whether adapter.getItems() is empty after the filter is
		// set.
		if(adapter.getItems().isEmpty()){
			prompt.setVisibility(View.VISIBLE);
		}else{
			prompt.setVisibility(View.GONE);
		}
	}
	
	private void updateAccommodationFilters(){
		if(filters != null){
			for(AccommodationFilter filter : filters){
				// Inflated without a parent, then added to the header's filter container at the
				// end of the loop.
				View filterView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_dropdownlist, null);
				
				TextView filterName = (TextView)filterView.findViewById(R.id.filter_name);
				filterName.setText(filter.getFilterName());
				filterName.setTextColor(SingleAppConfig.getInstance().colorForKey("body_heading"));
				
				DropDownListView ddListView = (DropDownListView)filterView.findViewById(R.id.dropdownlist);
				ddListView.setFilter(filter);
				
				// Restores the dropdown's shown selection when a stored key equals this filter's
				// name.
				for(String key : filterValue.keySet()){
					if(filter.getFilterName().equals(key)){
						ddListView.setSeletecItem(filterValue.get(key).getName());
					}
				}
				
				ddListView.setResultListener(new FragmentResultListener(){
					private static final long serialVersionUID = 1L;
					@Override
					public void onResult(Object obj) {
						AccommodationFilterEntry value = (AccommodationFilterEntry)obj;
						// A later choice for the same filter type replaces the earlier one. The
						// list is not refiltered here; that happens on the next
						// updateAccommodations call. onClear does nothing, so a cleared dropdown
						// keeps its old entry in the map.
						filterValue.put(value.getFilterType(), value.getFilterValue());
					}
					@Override
					public void onClear() {}
				});
			
				filterContainer.addView(filterView);
			}
		}
	}
}
