/*
 * Holds one feed entry's title, description, link and list of images. Each image is a nested value
 * with its own description, link and URL, and all accessors store or return their fields
 * unchanged.
 */
package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

import java.util.List;

/**
 * The RssFeedItem is a VO object for rss feed item for
 * Guest Express webservice.
 *
 */
public class RssFeedItem extends BaseVO {
	
	// Variables
	private String Description;	
	private List<RssFeedItemImage> Images;
	private String Link;
	private String Title;
	
	public String getDescription() {
		return Description;
	}
	public void setDescription(String description) {
		this.Description = description;
	}
	/**
	 * Returns the stored list itself, which is null until setImages is called.
	 */
	public List<RssFeedItemImage> getImages() {
		return Images;
	}
	public void setImages(List<RssFeedItemImage> images) {
		this.Images = images;
	}
	public String getLink() {
		return Link;
	}
	public void setLink(String link) {
		this.Link = link;
	}
	public String getTitle() {
		return Title;
	}
	public void setTitle(String title) {
		this.Title = title;
	}		

	/**
	 * RssFeedItemImage is a non-static inner class, so each image needs an enclosing RssFeedItem
	 * and is created from outside as item.new RssFeedItemImage().
	 */
	public class RssFeedItemImage extends BaseVO {
		
		// Variables
		private String Description;
		private String Link;
		private String Url;
		
		public String getDescription() {
			return Description;
		}
		public void setDescription(String description) {
			this.Description = description;
		}
		public String getLink() {
			return Link;
		}
		public void setLink(String link) {
			this.Link = link;
		}
		public String getUrl() {
			return Url;
		}
		public void setUrl(String url) {
			this.Url = url;
		}		
		
	}	

}
