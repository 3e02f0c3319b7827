/*
 * Enumerates the BLE library's states, covering setup, idle, advertising and scanning as well as
 * failure states, and gives each a label in toString.
 */
package com.telmerex.mobile.sdk.ble4;

public enum BleLibState {
	Unknown(0),
	InitDone(1),
	Idle(2),
	Advertising(3),
	Scanning(4),
	NotActivated(5),
	NotSupported(6),
	NotAuthorized(7),
	GeneralError(8);

	@Override
	public String toString() {
		 // The label is chosen by the code passed to the constructor, not by the constant name, so
		 // changing a code changes its text.
		 switch(code) {
			case 0: return "BLE Lib State Unknown";
			case 1: return "BLE Lib State Init Done";
			case 2: return "BLE Lib State Idle";
			case 3: return "BLE Lib State Advertising";
			case 4: return "BLE Lib State Scanning";
			case 5: return "BLE Lib State Not Activated";
			case 6: return "BLE Lib State Not Supported";
			case 7: return "BLE Lib State Not Authorized";
			case 8: return "BLE Lib State Error General";	
			default:
				return "Unknown Lib State " + code;
		}
	}

	private int code = 0;

	private BleLibState(int code)
	{
		this.code = code;
	}
}
