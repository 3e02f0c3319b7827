/*
 * Value object for one content block: ids for the block, client and custom content, plus text,
 * background image URL, link and an IsHalf flag.
 */
package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

public class ContentBlock extends BaseVO {
	
	/**
	 * Unset int ids read as 0, so 0 cannot be told apart from an id that was never filled in.
	 */
	private int BlockId;
	private int ClientId;
	private String ContentBlockText;
	private String ContentBlockBackgroundImageUrl;
	private String ContentBlockLink;
	private int CustomContentId;
	private boolean IsHalf;
	
	public int getBlockId() {
		return BlockId;
	}
	public void setBlockId(int blockId) {
		BlockId = blockId;
	}
	public int getClientId() {
		return ClientId;
	}
	public void setClientId(int clientId) {
		ClientId = clientId;
	}
	
	public String getContentBlockText() {
		return ContentBlockText;
	}
	public void setContentBlockText(String contentBlockText) {
		ContentBlockText = contentBlockText;
	}
	public String getContentBlockBackgroundImageUrl() {
		return ContentBlockBackgroundImageUrl;
	}
	public void setContentBlockBackgroundImageUrl(
			String contentBlockBackgroundImageUrl) {
		ContentBlockBackgroundImageUrl = contentBlockBackgroundImageUrl;
	}
	public String getContentBlockLink() {
		return ContentBlockLink;
	}
	public void setContentBlockLink(String contentBlockLink) {
		ContentBlockLink = contentBlockLink;
	}
	public int getCustomContentId() {
		return CustomContentId;
	}
	public void setCustomContentId(int customContentId) {
		CustomContentId = customContentId;
	}
	/**
	 * The getter is getIsHalf but the setter is setHalf, so by JavaBeans naming they describe two
	 * different properties rather than one matching pair.
	 */
	public boolean getIsHalf() {
		return IsHalf;
	}
	public void setHalf(boolean isHalf) {
		this.IsHalf = isHalf;
	}

	
}
