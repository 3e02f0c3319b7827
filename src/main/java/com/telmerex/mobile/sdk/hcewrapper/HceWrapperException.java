/*
 * Wraps a cause; HceSession.buildAid throws it when building the AID fails.
 */
package com.telmerex.mobile.sdk.hcewrapper;

import com.telmerex.mobile.sdk.hcewrapper.HceException;

public class HceWrapperException extends HceException {
	public HceWrapperException(Throwable inner) {
		super(inner);
	}
}
