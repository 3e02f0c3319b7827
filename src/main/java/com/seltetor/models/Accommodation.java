/*
 * Plain value object, built on BaseVO, for one accommodation: its id, name, booking link and list
 * of units, each read and written through a getter and setter with no checks.
 */
package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

import java.util.List;

public class Accommodation extends BaseVO {

	private static final long serialVersionUID = 1L;

	private int AccommodationsId;
	private String AccommodationsName;
	private String BookUrl;
	
	private List<AccommodationUnit> Units;
	
	
	/**
	 * @return the units

	 */
	
	
	
	
	public List<AccommodationUnit> getUnits() {
		return Units;
	}
	/**
	 * @param units the units to set

	 */
	public void setUnits(List<AccommodationUnit> units) {
		Units = units;
	}
	/**
	 * The accessor says AccommodationID while the field is AccommodationsId, so searching for one
	 * spelling misses the other.
	 */
	public int getAccommodationID() {
		return AccommodationsId;
	}
	public void setAccommodationID(int accommodationID) {
		AccommodationsId = accommodationID;
	}
	public String getAccommodationName() {
		return AccommodationsName;
	}
	public void setAccommodationName(String accommodationName) {
		AccommodationsName = accommodationName;
	}
	
	/**
	 * @return the bookUrl
	 */
	public String getBookUrl() {
		return BookUrl;
	}
	/**
	 * @param bookUrl the bookUrl to set
	 */
	public void setBookUrl(String bookUrl) {
		BookUrl = bookUrl;
	}
	
	
	
}
