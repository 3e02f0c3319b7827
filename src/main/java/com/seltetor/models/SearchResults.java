/*
 * Holds search hits grouped by category and flattens them into one display list with a header
 * entry before each non-empty group. getResults builds that list on its first call and caches it.
 * Later calls return the cached list.
 */
package com.seltetor.models;

import android.content.Context;

import com.seltetor.R;
import com.seltetor.sdk.BaseVO;

import java.util.ArrayList;
import java.util.List;

public class SearchResults extends BaseVO {

	private static final long serialVersionUID = 1L;
	private List<Discount> Discounts;
	private List<Event> Events;
	private List<ListingItem> Shopping;
	private List<ListingItem> Transportation;
	private List<ListingItem> Attractions;
	private List<ListingItem> Dining;

	/**
	 * Cache for getResults; null until the first call, then reused for every later call.
	 */
	private List<SearchResultItem> result;

	public List<Discount> getDiscounts() {
		return Discounts;
	}

	public void setDiscounts(List<Discount> discounts) {
		Discounts = discounts;
	}

	public List<Event> getEvents() {
		return Events;
	}

	public void setEvents(List<Event> events) {
		Events = events;
	}

	public List<ListingItem> getShopping() {
		return Shopping;
	}

	public void setShopping(List<ListingItem> shopping) {
		Shopping = shopping;
	}

	public List<ListingItem> getTransportation() {
		return Transportation;
	}

	public void setTransportation(List<ListingItem> transportation) {
		Transportation = transportation;
	}

	public List<ListingItem> getAttractions() {
		return Attractions;
	}

	public void setAttractions(List<ListingItem> attractions) {
		Attractions = attractions;
	}

	public List<ListingItem> getDining() {
		return Dining;
	}

	public void setDining(List<ListingItem> dining) {
		Dining = dining;
	}

	/**
	 * Order is fixed: discounts, events, shopping, transportation, attractions, dining. A group
	 * that is null or empty adds nothing, not even its divider. Example: two discounts, no events,
	 * and one dining item give five entries: divider, discount, discount, divider, listing. Set
	 * all lists before the first call, because later setter changes and a different context are
	 * ignored once the list is cached.
	 */
	public List<SearchResultItem> getResults(Context context) {

		if(result==null) {
			result = new ArrayList<SearchResultItem>();
			// Add discounts
			if(Discounts !=null && !Discounts.isEmpty()) {
				// Divider entries always carry type code 3, and their labels come from string
				// resources, which is why a Context is needed.
				result.add(new SearchResultItem(3, new Divider(context.getString(R.string.divider_discounts))));
				for(Discount discount: Discounts){
					// Discount entries carry code 1.
					result.add(new SearchResultItem(1, discount));
				}
			}

			// Add events
			if(Events !=null && !Events.isEmpty()) {
				result.add(new SearchResultItem(3, new Divider(context.getString(R.string.divider_events))));
				for(Event event: Events){
					// Event entries carry code 2.
					result.add(new SearchResultItem(2, event));
				}
			}

			// Add shopping
			if(Shopping !=null && !Shopping.isEmpty()) {
				result.add(new SearchResultItem(3, new Divider(context.getString(R.string.divider_shoppings))));
				for(ListingItem listing: Shopping){
					// Every ListingItem group uses code 0, the same code in all four groups.
					result.add(new SearchResultItem(0, listing));
				}
			}

			// Add transportation
			if(Transportation !=null && !Transportation.isEmpty()) {
				result.add(new SearchResultItem(3, new Divider(context.getString(R.string.divider_transportations))));
				for(ListingItem listing: Transportation){
					result.add(new SearchResultItem(0, listing));
				}
			}

			// Add attractions
			if(Attractions !=null && !Attractions.isEmpty()) {
				result.add(new SearchResultItem(3, new Divider(context.getString(R.string.divider_attractions))));
				for(ListingItem listing: Attractions){
					result.add(new SearchResultItem(0, listing));
				}
			}

			// Add dining
			if(Dining !=null && !Dining.isEmpty()) {
				result.add(new SearchResultItem(3, new Divider(context.getString(R.string.divider_dinning))));
				for(ListingItem listing: Dining){
					result.add(new SearchResultItem(0, listing));
				}
			}
		}

		// Returns the cached instance itself, so a caller that edits it changes what every later
		// call sees.
		return result;
	}


}
