/*
 * Holds one divider name, given to the constructor or setter; the no-argument constructor leaves
 * it null.
 */
package com.seltetor.models;

public class Divider {

	
	private String dividerName;
	
	public Divider(){}
	
	public Divider(String diviederName){
		this.dividerName = diviederName;
	}

	public String getDividerName() {
		return dividerName;
	}

	public void setDividerName(String dividerName) {
		this.dividerName = dividerName;
	}
	
	
}
