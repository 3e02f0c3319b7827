package com.telmerex.mobile.sdk.hcewrapper;

import com.telmerex.mobile.sdk.hce.HceBaseException;

public class HceWrapperException extends HceBaseException {
	public HceWrapperException(Throwable inner) {
		super(inner);
	}
}
