/*
 * Enumerates the ways a BLE connection attempt can fail, each carrying a numeric code that
 * toString maps to readable text.
 */
package com.telmerex.mobile.sdk.ble4;

public enum BleConnectionError {
	
	Timeout(0),
	AbortByApp(1),
	GeneralError(2);

	@Override
	public String toString() {
		 switch(code) {
			case 0: return "Timeout";
			case 1: return "Abort by app";
			case 2: return "General error";
			default:
				return "Unknown Ble Connection error: " + code;
		}
	}

	
	private final int code;
	private BleConnectionError(int code) {
		this.code = code;
	}
	
}
