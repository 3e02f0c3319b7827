/*
 * Carries per-property display switches and texts: whether to offer registration, the email
 * concierge, a listings filter and a share button, plus a disclaimer, a concierge link, and a home
 * screen banner image and link. The values are only stored; deciding what to show from them is
 * left to the code that reads this object.
 */
package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

public class PropertyConfigData extends BaseVO {
	private static final long serialVersionUID = 1L;
	private boolean DisplayRegistration;
	private String ListingsDisclaimer;
	private boolean DisplayEmailConcierge;
	private boolean ShowListingsFilter;
	/**
	 * Not tied to DisplayEmailConcierge in any way here, so either can be set without the other.
	 */
	private String ConciergeNoReservationLink;
	private boolean ShowAccommodationsShareButton;
	private String HomeScreenBannerImage;
	private String HomeScreenBannerLink;

	/**
	 * Only this flag uses the is prefix; the others use get. Code that looks properties up by
	 * JavaBean naming therefore meets both accessor styles in this class.
	 */
	public boolean isDisplayRegistration() {
		return DisplayRegistration;
	}

	public void setDisplayRegistration(boolean displayRegistration) {
		DisplayRegistration = displayRegistration;
	}

	public String getListingsDisclaimer() {
		return ListingsDisclaimer;
	}

	public void setListingsDisclaimer(String listingsDisclaimer) {
		ListingsDisclaimer = listingsDisclaimer;
	}

	public boolean getDisplayEmailConcierge() {
		return DisplayEmailConcierge;
	}

	public void setDisplayEmailConcierge(boolean displayEmailConcierge) {
		DisplayEmailConcierge = displayEmailConcierge;
	}

	public boolean getShowListingsFilter() {
		return ShowListingsFilter;
	}

	public void setShowListingsFilter(boolean showListingsFilter) {
		ShowListingsFilter = showListingsFilter;
	}

	public String getConciergeNoReservationLink() {
		return ConciergeNoReservationLink;
	}

	public void setConciergeNoReservationLink(
			String conciergeNoReservationLink) {
		ConciergeNoReservationLink = conciergeNoReservationLink;
	}

	public boolean getShowAccommodationsShareButton() {
		return ShowAccommodationsShareButton;
	}

	public void setShowAccommodationsShareButton(
			boolean showAccommodationsShareButton) {
		ShowAccommodationsShareButton = showAccommodationsShareButton;
	}

	public String getHomeScreenBannerImage() {
		return HomeScreenBannerImage;
	}

	public void setHomeScreenBannerImage(String homeScreenBannerImage) {
		HomeScreenBannerImage = homeScreenBannerImage;
	}

	public String getHomeScreenBannerLink() {
		return HomeScreenBannerLink;
	}

	public void setHomeScreenBannerLink(String homeScreenBannerLink) {
		HomeScreenBannerLink = homeScreenBannerLink;
	}
	

}
