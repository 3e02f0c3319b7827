/*
 * Value object holding a single amenities string; the field shares the class name Amenities.
 */
package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

public class Amenities extends BaseVO{
	
	private static final long serialVersionUID = 1L;
	
	private String Amenities;

	public String getAmenities() {
		return Amenities;
	}

	public void setAmenities(String amenities) {
		Amenities = amenities;
	}

}
