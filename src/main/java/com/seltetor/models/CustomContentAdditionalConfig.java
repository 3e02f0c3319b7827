/*
 * Extra settings held by CustomPageContent: one CustomContentCookie, a list of CustomContentHeader
 * key and value pairs, and two boolean switches, ForceReauthorize and
 * NavigateToWebViewOnPageStart.
 */
package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

import java.util.List;

public class CustomContentAdditionalConfig extends BaseVO{
	
	private CustomContentCookie Cookie;
	private boolean ForceReauthorize;
	private List<CustomContentHeader> Headers;
	private boolean NavigateToWebViewOnPageStart;
	
	public CustomContentCookie getCookie() {
		return Cookie;
	}
	public void setCookie(CustomContentCookie cookie) {
		Cookie = cookie;
	}
	/**
	 * Both boolean switches read false when never set, and their getters use the get prefix rather
	 * than is.
	 */
	public boolean getForceReauthorize() {
		return ForceReauthorize;
	}
	public void setForceReauthorize(boolean forceReauthorize) {
		ForceReauthorize = forceReauthorize;
	}
	public List<CustomContentHeader> getHeaders() {
		return Headers;
	}
	public void setHeaders(List<CustomContentHeader> headers) {
		Headers = headers;
	}
	public boolean getNavigateToWebViewOnPageStart() {
		return NavigateToWebViewOnPageStart;
	}
	public void setNavigateToWebViewOnPageStart(boolean navigateToWebViewOnPageStart) {
		NavigateToWebViewOnPageStart = navigateToWebViewOnPageStart;
	}
	
}
