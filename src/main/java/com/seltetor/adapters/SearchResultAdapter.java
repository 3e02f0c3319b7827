/*
 * Shows mixed search results in one list, choosing a row layout from each result's numeric type: 0
 * is a listing, 1 a discount, 2 an event and 3 a divider, and any other type gets a null view.
 * Listings are drawn by one private ListingAdapter, which is emptied and given the single listing
 * before each row. Discounts and events go through static getConvertView helpers of their own
 * adapters, with reuse turned off.
 */
package com.seltetor.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.explore.ExploreSearchResultFragment;
import com.seltetor.models.Discount;
import com.seltetor.models.Divider;
import com.seltetor.models.Event;
import com.seltetor.models.ListingItem;
import com.seltetor.models.SearchResultItem;

public class SearchResultAdapter extends ListViewAdapter<SearchResultItem> {
	private ListingAdapter listingAdapter;

	public SearchResultAdapter(MainActivity context, ExploreSearchResultFragment fragment) {
		super(context);
		listingAdapter = new ListingAdapter(context, fragment);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SearchResultItem item = items.get(position);
		switch (item.getType()) {
			case 0:
				ListingItem listingItem = (ListingItem) item.getResult();
				// The inner adapter holds only the current listing, so asking it for position 0
				// renders exactly this result.
				listingAdapter.removeAll();
				listingAdapter.addItem(listingItem);
				listingAdapter.setDistance(listingItem);
				return listingAdapter.getView(0, convertView, parent);
			case 1:
				return DiscountAdapter.getConvertView(context, (Discount) item.getResult(), convertView, parent, false);
			case 2:
				return EventAdapter.getConvertView(context, (Event) item.getResult(), convertView, parent, false);
			case 3:
				LayoutInflater inflater = LayoutInflater.from(context);
				// Divider rows are inflated fresh each time and ignore convertView.
				View convertedView = inflater.inflate(R.layout.explore_search_result_divider, null);
				TextView dividerNameField = convertedView.findViewById(R.id.divider_name);
				dividerNameField.setText(((Divider) item.getResult()).getDividerName());
				dividerNameField.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_block_background"));
				return convertedView;
		}
		return null;
	}

	/**
	 * Passes the value straight to the inner listing adapter, which draws every listing row.
	 */
	public void setLocation(MainActivity location) {
		if (listingAdapter != null) {
			listingAdapter.setLocation(location);
		}
	}
}
