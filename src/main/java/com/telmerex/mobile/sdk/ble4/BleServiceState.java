/*
 * Tracks the lifecycle states of the BLE service, including a pre-enabled state without BLE, and
 * maps each numeric code to a readable label in toString.
 */
package com.telmerex.mobile.sdk.ble4;

public enum BleServiceState {
	Init(0),
	PreEnabled(1),
	PreEnabled_No_BLE(2),
	Enabled(3),
	Disabled(4);

	@Override
	public String toString() {
		 switch(code) {
			case 0: return "BLE Service State Init";
			case 1: return "BLE Service State Pre Enabled";
			case 2: return "BLE Service State Pre Enabled No BLE";
			case 3: return "BLE Service State Enabled";
			case 4: return "BLE Service State Disabled";
			default:
				return "Unknown Service State " + code;
		}
	}

	private int code = 0;

	private BleServiceState(int code)
	{
		this.code = code;
	}
}
