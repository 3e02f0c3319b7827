/*
 * One key and value string pair, held in the Headers list of CustomContentAdditionalConfig.
 */
package com.seltetor.models;

public class CustomContentHeader {
	
	private String Key;
	private String Value;
	
	public String getKey() {
		return Key;
	}
	public void setKey(String key) {
		Key = key;
	}
	public String getValue() {
		return Value;
	}
	public void setValue(String value) {
		Value = value;
	}

}
