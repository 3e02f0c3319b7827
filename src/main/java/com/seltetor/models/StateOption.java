/*
 * Describes one state choice by its name, abbreviation and the id of its country.
 */
package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

/**
 * StateOption
 * 
 */
public class StateOption extends BaseVO {

	/**
	 * Name
	 */
	private String Name;

	/**
	 * Abbreviation
	 */
	private String Abbreviation;

	/**
	 * Country id
	 */
	private String CountryId;

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}

	public String getAbbreviation() {
		return Abbreviation;
	}

	public void setAbbreviation(String abbreviation) {
		Abbreviation = abbreviation;
	}

	/**
	 * Held as a String rather than a number, so callers must compare it as text.
	 */
	public String getCountryId() {
		return CountryId;
	}

	public void setCountryId(String countryId) {
		CountryId = countryId;
	}

}
