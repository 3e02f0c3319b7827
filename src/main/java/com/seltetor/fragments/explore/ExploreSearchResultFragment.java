package com.seltetor.fragments.explore;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.adapters.SearchResultAdapter;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.ExploreBaseFragment;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.utility.LocationRequestFragment;
import com.seltetor.models.Discount;
import com.seltetor.models.Event;
import com.seltetor.models.ListingItem;
import com.seltetor.models.SearchResults;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.ModelResult;
import com.seltetor.sdk.PageContentAPI;
import com.seltetor.utils.StringUtils;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.PagerListView;
import com.seltetor.widgets.dialogs.Progresser;

import java.util.ArrayList;
import java.util.List;

/**
 * The results of the explore-area search: the discounts, events and listings (shopping, transportation,
 * attractions, dining) whose name or description contains the search term, grouped under dividers.
 */
public class ExploreSearchResultFragment extends ExploreBaseFragment implements LocationRequestFragment.LocationRequestListener {

	public final static String Tag = "Explore Area-Search Results";
	private static final int REQUEST_COUNT = 6;

	private PagerListView list;
	private TextView noResults;
	private SearchResultAdapter adapter;
	private MainActivity mainActivity;

	private String searchTerm;
	private SearchResults searchResults;
	private int pendingRequests;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.f_explore_discounts, null);
		mainActivity = (MainActivity) getActivity();
		Utils.applyScreenSettings(mainActivity, mainActivity.getMainLayout(), "ExploreSearchResultFragment");
		searchTerm = getArguments() != null ? getArguments().getString("searchTerm", "") : "";

		list = (PagerListView) v.findViewById(R.id.list);
		adapter = new SearchResultAdapter(mainActivity, this);

		View header = inflater.inflate(R.layout.explore_discounts_header, null);
		TextView title = (TextView) header.findViewById(R.id.header_title);
		title.setText(searchTerm);
		title.setTextColor(SingleAppConfig.getInstance().colorForKey("body_heading"));
		noResults = (TextView) header.findViewById(R.id.no_reservations);
		noResults.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
		noResults.setVisibility(View.GONE);

		list.addHeaderView(header);
		list.addFooterView(inflater.inflate(R.layout.layout_bottom_logo, null));
		list.setAdapter(adapter);
		return v;
	}

	@Override
	protected void getData() {
		searchResults = new SearchResults();
		pendingRequests = REQUEST_COUNT;
		PageContentAPI api = new PageContentAPI(getActivity());
		api.discounts(new SearchCallback() {
			@Override
			protected void onResult(List<?> items) {
				List<Discount> found = new ArrayList<>();
				for (Object item : items) {
					Discount discount = (Discount) item;
					if (matches(discount.getDiscountTitle(), discount.getDiscountContent())) {
						found.add(discount);
					}
				}
				searchResults.setDiscounts(found);
			}
		});
		api.events(new SearchCallback() {
			@Override
			protected void onResult(List<?> items) {
				List<Event> found = new ArrayList<>();
				for (Object item : items) {
					Event event = (Event) item;
					if (matches(event.getName(), null)) {
						found.add(event);
					}
				}
				searchResults.setEvents(found);
			}
		});
		api.localInfoListingData(ListingItem.LISTING_TYPE_SHOPPING, 1, new ListingSearchCallback() {
			@Override
			protected void onListings(List<ListingItem> found) {
				searchResults.setShopping(found);
			}
		});
		api.localInfoListingData(ListingItem.LISTING_TYPE_TRANSPORTATION, 1, new ListingSearchCallback() {
			@Override
			protected void onListings(List<ListingItem> found) {
				searchResults.setTransportation(found);
			}
		});
		api.localInfoListingData(ListingItem.LISTING_TYPE_ATTRACTIONS, 1, new ListingSearchCallback() {
			@Override
			protected void onListings(List<ListingItem> found) {
				searchResults.setAttractions(found);
			}
		});
		api.localInfoListingData(ListingItem.LISTING_TYPE_DINING, 1, new ListingSearchCallback() {
			@Override
			protected void onListings(List<ListingItem> found) {
				searchResults.setDining(found);
			}
		});
		Progresser.show(getActivity(), getString(R.string.prompt_getting_data));
	}

	@Override
	protected void updateUi() {
		if (searchResults == null || getActivity() == null) {
			return;
		}
		adapter.removeAll();
		adapter.addItems(searchResults.getResults(getActivity()));
		adapter.notifyDataSetChanged();
		noResults.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
	}

	private boolean matches(String name, String description) {
		return StringUtils.containsIgnoreCase(name, searchTerm) || StringUtils.containsIgnoreCase(description, searchTerm);
	}

	private void requestDone() {
		if (--pendingRequests == 0) {
			dataGetted = true;
			Progresser.close();
			updateUi();
		}
	}

	/**
	 * Counts the replies; a failed request contributes nothing.
	 */
	private abstract class SearchCallback extends DefaultHttpCallback {
		@Override
		public void onSuccess(ModelResult result) {
			if (result.getList() != null) {
				onResult(result.getList());
			}
			requestDone();
		}

		@Override
		public void onFailure(int statusCode, String errorString) {
			requestDone();
		}

		protected abstract void onResult(List<?> items);
	}

	private abstract class ListingSearchCallback extends SearchCallback {
		@Override
		protected void onResult(List<?> items) {
			List<ListingItem> found = new ArrayList<>();
			for (Object item : items) {
				ListingItem listing = (ListingItem) item;
				if (matches(listing.getName(), listing.getDescription())) {
					found.add(listing);
				}
			}
			onListings(found);
		}

		protected abstract void onListings(List<ListingItem> found);
	}

	@Override
	public void requestLocation() {
		adapter.setLocation(mainActivity);
		updateUi();
	}

	@Override
	public String getScreenName() {
		return Tag;
	}
}
