/*
 * Value object, built on BaseVO, with two strings for branding: the homepage header logo and the
 * footer branding, each kept exactly as set.
 */
package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

public class BrandingItem extends BaseVO {
	
	
	
	private static final long serialVersionUID = 1L;
	private String HomepageHeaderLogo;
	private String FooterBranding;
	public String getHomepageHeaderLogo() {
		return HomepageHeaderLogo;
	}
	public void setHomepageHeaderLogo(String homepageHeaderLogo) {
		HomepageHeaderLogo = homepageHeaderLogo;
	}
	public String getFooterBranding() {
		return FooterBranding;
	}
	public void setFooterBranding(String footerBranding) {
		FooterBranding = footerBranding;
	}

	

}
