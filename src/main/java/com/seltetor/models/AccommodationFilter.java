/*
 * Value object for one named filter and its list of values; each AccommodationFilterValue in that
 * list carries its own name and list of accommodation ids.
 */
package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

import java.util.List;

public class AccommodationFilter extends BaseVO {
	
	private static final long serialVersionUID = 1L;
	
	private String FilterName;
	private List<AccommodationFilterValue> FilterValues;
	public String getFilterName() {
		return FilterName;
	}
	public void setFilterName(String filterName) {
		FilterName = filterName;
	}
	public List<AccommodationFilterValue> getFilterValues() {
		return FilterValues;
	}
	public void setFilterValues(List<AccommodationFilterValue> filterValues) {
		FilterValues = filterValues;
	}

}
