/*
 * Status codes with fixed numeric values, convertible both ways through getCode and fromCode.
 */
package com.telmerex.mobile.sdk.config;

public enum ErrorCode {
	OK(0),
	GENERAL_ERROR(0x01),
	ACTIVATE_INTERFACE_ERROR(0x0A),
	DEACTIVATE_INTERFACE_ERROR(0x0B),
	INTERFACE_OVERLOAD(0x0C),
	CONNECTION_FAILED_TIMEOUT(0x14),
	CONNECTION_FAILED_ABORTED_BY_APP(0x15),
	FILE_NOT_FOUND(0x1E),
	LC_MESSAGE_QUEUE_FULL(0x28),
	LC_SERVICE0_QUEUE_FULL(0x32);

	private int value;

	ErrorCode(int value) {
		this.value = value;
	}

	public int getCode() {
		return value;
	}

	/**
	 * Maps a numeric code back to its constant; the cases are the decimal forms of the hex values
	 * above, so 0x14 is 20 and gives CONNECTION_FAILED_TIMEOUT. Any code without a case, such as
	 * 13 or -1, yields GENERAL_ERROR rather than null, and fromCode(getCode()) returns the same
	 * constant for every value.
	 */
	public static ErrorCode fromCode(int code) {
		switch(code) {
			case 0:
				return OK;
			case 1:
				return GENERAL_ERROR;
			case 10:
				return ACTIVATE_INTERFACE_ERROR;
			case 11:
				return DEACTIVATE_INTERFACE_ERROR;
			case 12:
				return INTERFACE_OVERLOAD;
			case 20:
				return CONNECTION_FAILED_TIMEOUT;
			case 21:
				return CONNECTION_FAILED_ABORTED_BY_APP;
			case 30:
				return FILE_NOT_FOUND;
			case 40:
				return LC_MESSAGE_QUEUE_FULL;
			case 50:
				return LC_SERVICE0_QUEUE_FULL;
			default:
				return GENERAL_ERROR;
		}
	}
}
