/*
 * Extends SdkException2 directly rather than SdkCoreException, so handlers catching
 * SdkCoreException do not catch it. It only forwards the status and an optional cause.
 */
package com.telmerex.mobile.sdk.core;

import com.telmerex.mobile.sdk.model2.SdkStatus2;

/**
 * Generic Error caused by SDK.
 */
public class SdkErrorException extends com.telmerex.mobile.sdk.model2.SdkException2
{
	public SdkErrorException(com.telmerex.mobile.sdk.model2.SdkStatus2 status)
	{
		super(status);
	}

	public SdkErrorException(SdkStatus2 status, Throwable throwable)
	{
		super(status, throwable);
	}

	@Override
	public com.telmerex.mobile.sdk.model2.SdkStatus2 getStatus()
	{
		return super.getStatus();
	}
}
