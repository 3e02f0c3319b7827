/*
 * Value object for one discount offer; getDiscountDate is its only method with logic, turning the
 * stored start and end strings into one range string through DateUtils.
 */
package com.seltetor.models;

import com.seltetor.sdk.BaseVO;
import com.seltetor.utils.DateUtils;

public class Discount extends BaseVO{
	
	private static final long serialVersionUID = 1L;
	
	private String Name;
	private String Description;
	private String StartDate;
	private String EndDate;
	private String Website;
	private String WebsiteLabel;
	private boolean UseInternalWebBrowser;
	private boolean ShowDates;
	private String ImageLink;
	
	/**
	 * The title accessors read and write the field Name, and the content accessors below use
	 * Description.
	 */
	public String getDiscountTitle() {
		return Name;
	}
	public void setDiscountTitle(String discountTitle) {
		Name = discountTitle;
	}
	/**
	 * Cuts each stored date at its first T, passes the date part with the pattern yyyy-MM-dd and
	 * the caller's pattern to DateUtils.getDateString, and joins the two results with a spaced
	 * dash. Both dates must be non-null and contain a T, else indexOf gives -1 and substring
	 * throws.
	 */
	public String getDiscountDate(String to) {
		String startDate = StartDate.substring(0, StartDate.indexOf("T"));
		
		String finalStartDate = DateUtils.getDateString(startDate, "yyyy-MM-dd", to);
		
		String endDate = EndDate.substring(0, EndDate.indexOf("T"));
		
		String finalEndDate = DateUtils.getDateString(endDate, "yyyy-MM-dd", to);
		
		return finalStartDate + " - " + finalEndDate;
	}
	public String getDiscountContent() {
		return Description;
	}
	public void setDiscountContent(String discountContent) {
		Description = discountContent;
	}
	public String getStartDate() {
		return StartDate;
	}
	public void setStartDate(String startDate) {
		StartDate = startDate;
	}
	public String getEndDate() {
		return EndDate;
	}
	public void setEndDate(String endDate) {
		EndDate = endDate;
	}
	public String getWebsite() {
		return Website;
	}
	public void setWebsite(String website) {
		Website = website;
	}
	public String getWebsiteLabel() {
		return WebsiteLabel;
	}
	public void setWebsiteLabel(String websiteLabel) {
		WebsiteLabel = websiteLabel;
	}
	public boolean useInternalWebBrowser() {
		return UseInternalWebBrowser;
	}
	public void setUseInternalWebBrowser(boolean useInternalWebBrowser) {
		UseInternalWebBrowser = useInternalWebBrowser;
	}
	public boolean useShowDates() {
		return ShowDates;
	}
	public void setShowDates(boolean showDates) {
		ShowDates = showDates;
	}
	public String getImageLink() {
		return ImageLink;
	}
	public void setImageLink(String imageLink) {
		ImageLink = imageLink;
	}
}
