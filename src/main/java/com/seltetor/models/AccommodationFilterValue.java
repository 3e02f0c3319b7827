/*
 * Value object for one filter value: a name plus the list of accommodation ids grouped under it,
 * as held in an AccommodationFilter's list.
 */
package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

import java.util.List;

public class AccommodationFilterValue extends BaseVO{
	
	private static final long serialVersionUID = 1L;
	
	private String Name;
	/**
	 * The ids are boxed Integer values, since a generic List cannot hold int.
	 */
	private List<Integer> AccommodationIdsInFilter;
	
	
	public String getName() {
		return Name;
	}
	public void setName(String name) {
		Name = name;
	}
	public List<Integer> getAccommodationIdsInFilter() {
		return AccommodationIdsInFilter;
	}
	public void setAccommodationIdsInFilter(List<Integer> accommodationIdsInFilter) {
		AccommodationIdsInFilter = accommodationIdsInFilter;
	}
	
	
}
