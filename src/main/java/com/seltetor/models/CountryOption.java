/*
 * Value object for one country choice: an id and name kept as strings, phone codes in one string,
 * a HasStates flag and a list of StateOption entries.
 */
package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

import java.util.List;

public class CountryOption extends BaseVO {
	private String 				CountryId;
	private String 				PhoneCodes;
	private boolean 			HasStates;
	private String 				Name;
	private List<StateOption>	States;
	public String getCountryId() {
		return CountryId;
	}
	public void setCountryId(String countryId) {
		CountryId = countryId;
	}
	public String getName() {
		return Name;
	}
	public void setName(String name) {
		Name = name;
	}
	/**
	 * Nothing here ties HasStates to the States list; callers must keep the two consistent
	 * themselves.
	 */
	public boolean getHasStates() {
		return HasStates;
	}
	public void setHasStates(boolean hasStates) {
		HasStates = hasStates;
	}
	public String getPhoneCodes() {
		return PhoneCodes;
	}
	public void setPhoneCodes(String phoneCodes) {
		PhoneCodes = phoneCodes;
	}
	public List<StateOption> getStates() {
		return States;
	}
	public void setStates(List<StateOption> states) {
		States = states;
	}
}
