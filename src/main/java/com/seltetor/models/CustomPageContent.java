/*
 * Content of a custom page: a content string, a list of RssFeedItem entries and a
 * CustomContentAdditionalConfig with cookie, header and flag settings. All three start as null and
 * are read back exactly as set.
 */
package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

import java.util.List;

public class CustomPageContent extends BaseVO{
	
	private static final long serialVersionUID = 1L;
	
	private String Content;
	private List<RssFeedItem> FeedContent;
	private CustomContentAdditionalConfig AdditionalConfig;
	
	
	public String getContent() {
		return Content;
	}
	public void setContent(String content) {
		Content = content;
	}
	public List<RssFeedItem> getFeedContent() {
		return FeedContent;
	}
	public void setFeedContent(List<RssFeedItem> feedContent) {
		FeedContent = feedContent;
	}
	public CustomContentAdditionalConfig getAdditionalConfig() {
		return AdditionalConfig;
	}
	public void setAdditionalConfig(CustomContentAdditionalConfig additionalConfig) {
		this.AdditionalConfig = additionalConfig;
	}

}
