/*
 * Core exception that pairs an SdkStatus2 with a free-text detail string. Each constructor stores
 * the detail after passing the status, and any cause, to SdkCoreException.
 */
package com.telmerex.mobile.sdk.core;

import com.telmerex.mobile.sdk.model2.SdkStatus2;

public class SdkDetailedException extends SdkCoreException
{
	/**
	 * Package-private with no getter in this class, so only code in this package can read it.
	 */
	String detail;

	public SdkDetailedException(com.telmerex.mobile.sdk.model2.SdkStatus2 status, java.lang.String detail)
	{
		super(status);
		this.detail = detail;
	}

	@Override
	public SdkStatus2 getStatus()
	{
		return super.getStatus();
	}

	public SdkDetailedException(com.telmerex.mobile.sdk.model2.SdkStatus2 status, java.lang.String detail, Throwable throwable)
	{
		super(status, throwable);
		this.detail = detail;
	}
}
