/*
 * Holds a weather summary as text: an icon, a description, the temperature and feels-like values,
 * and the high and low.
 */
package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

/**
 * Weather
 * 
 */
public class Weather extends BaseVO{

	/**
	 * All six values are Strings, so this class does no unit handling or number parsing.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Icon
	 */
	private String Icon;

	/**
	 * Description
	 */
	private String Description;

	/**
	 * Temperature
	 */
	private String Temperature;

	/**
	 * FeelsLike
	 */
	private String FeelsLike;

	/**
	 * High
	 */
	private String High;

	/**
	 * Low
	 */
	private String Low;

	/**
	 * Icon is kept as a String; this class does not resolve it to an image.
	 */
	public String getIcon() {
		return Icon;
	}

	public void setIcon(String icon) {
		Icon = icon;
	}

	public String getDescription() {
		return Description;
	}

	public void setDescription(String description) {
		Description = description;
	}

	/**
	 * Returned as stored text; a caller that needs a number must parse it and handle text that is
	 * not numeric.
	 */
	public String getTemperature() {
		return Temperature;
	}

	public void setTemperature(String temperature) {
		Temperature = temperature;
	}

	public String getFeelsLike() {
		return FeelsLike;
	}

	public void setFeelsLike(String feelsLike) {
		FeelsLike = feelsLike;
	}

	public String getHigh() {
		return High;
	}

	public void setHigh(String high) {
		High = high;
	}

	public String getLow() {
		return Low;
	}

	public void setLow(String low) {
		Low = low;
	}

}
