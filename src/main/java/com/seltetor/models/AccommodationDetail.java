/*
 * Value object, built on BaseVO, for the detailed view of an accommodation: description, name,
 * image list and booking link, each stored and returned as given.
 */
package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

import java.util.List;

public class AccommodationDetail extends BaseVO{
	
	private static final long serialVersionUID = 1L;
	
	private String Description;
	private String Name;
	private List<Image> Images;
	private String BookUrl;

	
	
	public String getDescription() {
		return Description;
	}

	public void setDescription(String description) {
		Description = description;
	}

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}

	public List<Image> getImages() {
		return Images;
	}

	/**
	 * The list reference is kept as passed, so later changes the caller makes to it show through
	 * getImages.
	 */
	public void setImages(List<Image> images) {
		Images = images;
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
