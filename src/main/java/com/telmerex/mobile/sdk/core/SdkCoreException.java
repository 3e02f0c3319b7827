/*
 * Abstract base for core SDK exceptions carrying an SdkStatus2; both constructors forward the
 * status, and optionally a cause, to SdkException2 unchanged.
 */
package com.telmerex.mobile.sdk.core;

import com.telmerex.mobile.sdk.model2.SdkStatus2;

public abstract class SdkCoreException extends com.telmerex.mobile.sdk.model2.SdkException2
{
	public SdkCoreException(com.telmerex.mobile.sdk.model2.SdkStatus2 status)
	{
		super(status);
	}

	public SdkCoreException(SdkStatus2 status, Throwable throwable)
	{
		super(status, throwable);
	}

	@Override
	public com.telmerex.mobile.sdk.model2.SdkStatus2 getStatus()
	{
		return super.getStatus();
	}
}
