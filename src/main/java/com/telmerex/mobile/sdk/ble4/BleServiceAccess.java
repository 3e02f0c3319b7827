/*
 * Describes whether a Bluetooth service can be read, written, both, or has no access set yet;
 * toString turns the numeric code into a sentence.
 */
package com.telmerex.mobile.sdk.ble4;

public enum BleServiceAccess {
	NotSet(0),
	ReadOnly(1),
	WriteOnly(2),
	ReadWrite(3);

	@Override
	public String toString() {
		 switch(code) {
			case 0: return "Bluetooth Service Access Not Set";
			case 1: return "Bluetooth Service Access Read Only";
			case 2: return "Bluetooth Service Access Write Only";
			case 3: return "Bluetooth Service Access Read/Write";
			default:
				return "Unknown Service state " + code;
		}
	}

	private int code = 0;

	private BleServiceAccess(int code)
	{
		this.code = code;
	}
}
