/*
 * Lists the Bluetooth hardware states, from turning off through on to unsupported or unauthorized,
 * and turns each one's numeric code into display text in toString.
 */
package com.telmerex.mobile.sdk.ble4;

public enum BleHwState {
	Unknown(0),
	TurningOff(1),
	Off(2),
	TurningOn(3),
	On(4),
	NotSupported(5),
	NotAuthorized(6);


	@Override
    public String toString() {
		 switch(code) {
			case 0: return "Unknown";
			case 1: return "Turning Off";
			case 2: return "Off";
			case 3: return "Turning On";
			case 4: return "On";
			case 5: return "Not Supported";
			case 6: return "Not Authorized";
			default:
				return "Unknown Ble HW State " + code;
		}
    }
	
	
	private int code = 0;

	private BleHwState(int code)
	{
		this.code = code;
	}
	
}
