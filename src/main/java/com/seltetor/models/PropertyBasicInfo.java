/*
 * Gathers the descriptive details of one property: postal and contact fields, description texts,
 * check-in and check-out times, position and a list of images. Each field is stored as given, with
 * no parsing. Times, amenities, social media and landing pages are held as raw strings, so any
 * structure inside them is left to the code that reads them.
 */
package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

import java.util.List;

public class PropertyBasicInfo extends BaseVO{

	private static final long serialVersionUID = 1L;
	private String Name;
	private String Address;
	private String City;
	private String State;
	private String Zip;
	private String Phone;
	private String Email;
	private String ShortDescription;
	private String Description;
	private String Amenities;
	/**
	 * CheckInTime and CheckOutTime are strings rather than time types, so no format is enforced on
	 * them.
	 */
	private String CheckInTime;
	private String CheckOutTime;
	private String SocialMedia;
	private String LandingPages;
	/**
	 * Coordinates are double here but float in Property, so moving a value from this class into
	 * Property narrows it.
	 */
	private double Latitude;
	private double Longitude;
	private List<Image> PropertyImages;
	
	public String getName() {
		return Name;
	}
	public void setName(String name) {
		Name = name;
	}
	public String getAddress() {
		return Address;
	}
	public void setAddress(String address) {
		Address = address;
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
	public String getZip() {
		return Zip;
	}
	public void setZip(String zip) {
		Zip = zip;
	}
	public String getPhone() {
		return Phone;
	}
	public void setPhone(String phone) {
		Phone = phone;
	}
	public String getEmail() {
		return Email;
	}
	public void setEmail(String email) {
		Email = email;
	}
	public String getShortDescription() {
		return ShortDescription;
	}
	public void setShortDescription(String shortDescription) {
		ShortDescription = shortDescription;
	}
	public String getDescription() {
		return Description;
	}
	public void setDescription(String description) {
		Description = description;
	}
	public String getAmenities() {
		return Amenities;
	}
	public void setAmenities(String amenities) {
		Amenities = amenities;
	}
	public String getCheckInTime() {
		return CheckInTime;
	}
	public void setCheckInTime(String checkInTime) {
		CheckInTime = checkInTime;
	}
	public String getCheckOutTime() {
		return CheckOutTime;
	}
	public void setCheckOutTime(String checkOutTime) {
		CheckOutTime = checkOutTime;
	}
	
	public String getSocialMedia() {
		return SocialMedia;
	}
	public void setSocialMedia(String socialMedia) {
		SocialMedia = socialMedia;
	}
	
	public String getLandingPages() {
		return LandingPages;
	}
	public void setLandingPages(String landingPages) {
		LandingPages = landingPages;
	}
	public double getLatitude() {
		return Latitude;
	}
	public void setLatitude(double latitude) {
		Latitude = latitude;
	}
	public double getLongitude() {
		return Longitude;
	}
	public void setLongitude(double longitude) {
		Longitude = longitude;
	}
	/**
	 * Returns the stored list itself rather than a copy, so changes a caller makes through it show
	 * up here. The value is null until set.
	 */
	public List<Image> getPropertyImages() {
		return PropertyImages;
	}
	public void setPropertyImages(List<Image> propertyImages) {
		PropertyImages = propertyImages;
	}
}
