/*
 * Keeps one link string per social network for a property, five in all, each stored and returned
 * as given with no checks. A network whose setter is never called stays null.
 */
package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

public class PropertySocialStuff extends BaseVO {
	private static final long serialVersionUID = 1L;
	private String FacebookLink;
	private String TwitterLink;
	private String GooglePlusLink;
	private String YouTubeLink;
	private String PinterestLink;

	public String getFacebookLink() {
		return FacebookLink;
	}

	public void setFacebookLink(String facebookLink) {
		FacebookLink = facebookLink;
	}

	public String getTwitterLink() {
		return TwitterLink;
	}

	public void setTwitterLink(String twitterLink) {
		TwitterLink = twitterLink;
	}

	public String getGooglePlusLink() {
		return GooglePlusLink;
	}

	public void setGooglePlusLink(String googlePlusLink) {
		GooglePlusLink = googlePlusLink;
	}

	public String getYouTubeLink() {
		return YouTubeLink;
	}

	public void setYouTubeLink(String youTubeLink) {
		YouTubeLink = youTubeLink;
	}

	public String getPinterestLink() {
		return PinterestLink;
	}

	public void setPinterestLink(String pinterestLink) {
		PinterestLink = pinterestLink;
	}

}
