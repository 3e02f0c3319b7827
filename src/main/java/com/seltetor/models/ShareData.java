/*
 * Maps a share type key to the subject and body used for that type of share.
 */
package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

import java.util.Map;

/**
 * ShareData
 * 
 */
public class ShareData extends BaseVO {

	private static final long serialVersionUID = 1L;

	private Map<String, ShareDataContent> _shareData;

	public Map<String, ShareDataContent> getShareData() {
		return _shareData;
	}

	public void setShareData(Map<String, ShareDataContent> shareData) {
		this._shareData = shareData;
	}

	/**
	 * Returns null for an unknown type and throws NullPointerException if setShareData was never
	 * called.
	 */
	public ShareDataContent getShareDataForType(String type) {
		return _shareData.get(type);
	}

}
