/*
 * Holds one string for each of a property's standard sections (details, accommodations, offers,
 * amenities and map), plus a list of extra CustomPage entries. Nothing here parses or checks the
 * strings.
 */
package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

import java.util.List;

public class PropertyPages extends BaseVO{
	private static final long serialVersionUID = 1L;
	private String Details;
	private String Accommodations;
	private String HotelOffers;
	private String Amenities;
	/**
	 * The field named Map is a String. The name does not clash with java.util.Map because that
	 * type is not imported here.
	 */
	private String Map;
	private List<CustomPage> CustomPages;
	
	public String getDetails() {
		return Details;
	}
	public void setDetails(String details) {
		Details = details;
	}
	public String getAccommodations() {
		return Accommodations;
	}
	public void setAccommodations(String accommodations) {
		Accommodations = accommodations;
	}
	public String getHotelOffers() {
		return HotelOffers;
	}
	public void setHotelOffers(String hotelOffers) {
		HotelOffers = hotelOffers;
	}
	public String getAmenities() {
		return Amenities;
	}
	public void setAmenities(String amenities) {
		Amenities = amenities;
	}
	public String getMap() {
		return Map;
	}
	public void setMap(String map) {
		Map = map;
	}
	/**
	 * Returns the stored list reference, not a copy, and is null until set.
	 */
	public List<CustomPage> getCustomPages() {
		return CustomPages;
	}
	public void setCustomPages(List<CustomPage> customPages) {
		CustomPages = customPages;
	}
}
