/*
 * Holds one listing: identity and owner, position and distance, contact and image, rating and
 * price display data, and booking links. It extends BaseVO and only stores values. No member
 * computes, checks or converts anything, so each getter returns exactly what its setter last
 * received, or the field default (0, false or null) if it was never set.
 */
package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

import java.math.BigDecimal;

public class Property extends BaseVO {
	private static final long serialVersionUID = 1L;
	private int ClientId;
	private String Name;
	private String ClientName;
	/**
	 * Latitude and Longitude are float here but double in PropertyBasicInfo. Near 100 degrees a
	 * float step is 2^-17, about 0.0000076 degrees or under a meter, so a double coordinate copied
	 * in here is rounded to that.
	 */
	private float Latitude;
	private float Longitude;
	/**
	 * Distance and DistanceFormatted are set separately, and nothing here derives the text from
	 * the number. A caller that changes one must update the other itself.
	 */
	private float Distance;
	private String DistanceFormatted;
	private String City;
	private String State;
	private String PhoneNumber;
	private String ListingImage;
	/**
	 * ShowRating and ShowPrice are plain flags, independent of the values they go with. Rating or
	 * Price may be null while its flag is true, so code that reads them should check both.
	 */
	private boolean ShowRating;
	private String RatingLink;
	private BigDecimal Rating;
	private String RatingImageUrl;
	private int RatingReviewsNumber;
	private boolean ShowPrice;
	/**
	 * Price has no currency of its own; its meaning depends on the Currency string stored beside
	 * it.
	 */
	private BigDecimal Price;
	private String Currency;
	private String RoomEngineLink;
	private boolean RestrictSelection;
	private String CheckInRedirectLink;
	
	public int getClientId() {
		return ClientId;
	}
	public void setClientId(int clientId) {
		ClientId = clientId;
	}
	public String getName() {
		return Name;
	}
	public void setName(String name) {
		Name = name;
	}
	public String getClientName() {
		return ClientName;
	}
	public void setClientName(String clientName) {
		ClientName = clientName;
	}
	public float getLatitude() {
		return Latitude;
	}
	public void setLatitude(float latitude) {
		Latitude = latitude;
	}
	public float getLongitude() {
		return Longitude;
	}
	public void setLongitude(float longitude) {
		Longitude = longitude;
	}
	public float getDistance() {
		return Distance;
	}
	public void setDistance(float distance) {
		Distance = distance;
	}
	public String getDistanceFormatted() {
		return DistanceFormatted;
	}
	public void setDistanceFormatted(String distanceFormatted) {
		DistanceFormatted = distanceFormatted;
	}
	public String getCity() {
		return City;
	}
	public void setCity(String city) {
		City = city;
	}
	public String getState() {
		return State;
	}
	public void setState(String state) {
		State = state;
	}
	public String getPhoneNumber() {
		return PhoneNumber;
	}
	public void setPhoneNumber(String phoneNumber) {
		PhoneNumber = phoneNumber;
	}
	public String getListingImage() {
		return ListingImage;
	}
	public void setListingImage(String listingImage) {
		ListingImage = listingImage;
	}
	/**
	 * Boolean getters here use the get prefix rather than is, which matters to any tool that finds
	 * properties by JavaBean naming.
	 */
	public boolean getShowRating() {
		return ShowRating;
	}
	public void setShowRating(boolean showRating) {
		ShowRating = showRating;
	}
	public String getRatingLink() {
		return RatingLink;
	}
	public void setRatingLink(String ratingLink) {
		RatingLink = ratingLink;
	}
	public BigDecimal getRating() {
		return Rating;
	}
	public void setRating(BigDecimal rating) {
		Rating = rating;
	}
	public String getRatingImageUrl() {
		return RatingImageUrl;
	}
	public void setRatingImageUrl(String ratingImageUrl) {
		RatingImageUrl = ratingImageUrl;
	}
	public int getRatingReviewsNumber() {
		return RatingReviewsNumber;
	}
	public void setRatingReviewsNumber(int ratingReviewsNumber) {
		RatingReviewsNumber = ratingReviewsNumber;
	}
	public boolean getShowPrice() {
		return ShowPrice;
	}
	public void setShowPrice(boolean showPrice) {
		ShowPrice = showPrice;
	}
	public BigDecimal getPrice() {
		return Price;
	}
	public void setPrice(BigDecimal price) {
		Price = price;
	}
	public String getCurrency() {
		return Currency;
	}
	public void setCurrency(String currency) {
		Currency = currency;
	}
	public String getRoomEngineLink() {
		return RoomEngineLink;
	}
	public void setRoomEngineLink(String roomEngineLink) {
		RoomEngineLink = roomEngineLink;
	}
	public boolean getRestrictSelection() {
		return RestrictSelection;
	}
	public void setRestrictSelection(boolean restrictSelection) {
		RestrictSelection = restrictSelection;
	}
	public String getCheckInRedirectLink() {
		return CheckInRedirectLink;
	}
	public void setCheckInRedirectLink(String checkInRedirectLink) {
		CheckInRedirectLink = checkInRedirectLink;
	}
}
