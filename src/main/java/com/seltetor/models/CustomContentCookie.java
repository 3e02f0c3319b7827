/*
 * Plain holder, not built on BaseVO, for the parts of one cookie: domain, name, value, path and
 * secure setting, all stored as strings.
 */
package com.seltetor.models;

public class CustomContentCookie {
	
	private String CookieDomain;
	private String CookieName;
	private String CookieValue;
	private String CookiePath;
	/**
	 * The secure setting is a String rather than a boolean, so readers must interpret its text
	 * themselves; null means it was never set.
	 */
	private String CookieSecure;
	
	public String getCookieDomain() {
		return CookieDomain;
	}
	public void setCookieDomain(String cookieDomain) {
		CookieDomain = cookieDomain;
	}
	public String getCookieName() {
		return CookieName;
	}
	public void setCookieName(String cookieName) {
		CookieName = cookieName;
	}
	public String getCookieValue() {
		return CookieValue;
	}
	public void setCookieValue(String cookieValue) {
		CookieValue = cookieValue;
	}
	public String getCookiePath() {
		return CookiePath;
	}
	public void setCookiePath(String cookiePath) {
		CookiePath = cookiePath;
	}
	public String getCookieSecure() {
		return CookieSecure;
	}
	public void setCookieSecure(String cookieSecure) {
		CookieSecure = cookieSecure;
	}

}
