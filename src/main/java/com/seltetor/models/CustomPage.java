/*
 * Value object for one custom page entry: an int page id, a title and an image string, each stored
 * as given; an unset id reads as 0.
 */
package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

public class CustomPage extends BaseVO {
	
	private static final long serialVersionUID = 1L;
	
	private int PageId;
	private String PageTitle;
	private String Image;
	public int getPageId() {
		return PageId;
	}
	public void setPageId(int pageId) {
		PageId = pageId;
	}
	public String getPageTitle() {
		return PageTitle;
	}
	public void setPageTitle(String pageTitle) {
		PageTitle = pageTitle;
	}
	public String getImage() {
		return Image;
	}
	public void setImage(String image) {
		Image = image;
	}

}
