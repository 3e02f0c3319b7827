/*
 * Holds a background image URL and its opacity as a double; it does not extend BaseVO, and the
 * setter stores any double without range checks.
 */
package com.seltetor.models;

public class BackgroundImageOptions {
	private String BackgroundImageUrl;
	private double BackgroundImageOpacity;
	
	public String getBackgroundImageUrl() {
		return BackgroundImageUrl;
	}
	public void setBackgroundImageUrl(String backgroundImageUrl) {
		BackgroundImageUrl = backgroundImageUrl;
	}
	public double getBackgroundImageOpacity() {
		return BackgroundImageOpacity;
	}
	public void setBackgroundImageOpacity(double backgroundImageOpacity) {
		BackgroundImageOpacity = backgroundImageOpacity;
	}

}
