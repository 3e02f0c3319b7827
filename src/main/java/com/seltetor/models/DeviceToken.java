/*
 * Value object wrapping one device token string; the field shares the class name DeviceToken.
 */
package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

public class DeviceToken extends BaseVO {
	
	
	private static final long serialVersionUID = 1L;
	
	private String DeviceToken;

	public String getDeviceToken() {
		return DeviceToken;
	}

	public void setDeviceToken(String deviceToken) {
		DeviceToken = deviceToken;
	}

}
