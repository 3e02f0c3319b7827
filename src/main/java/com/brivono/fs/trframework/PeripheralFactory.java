/*
 * Abstracts creating a peripheral object from a discovered Bluetooth device and its scan record.
 */
package com.brivono.fs.trframework;

import android.bluetooth.BluetoothDevice;

interface PeripheralFactory
{
	UUPeripheral createPeripheral(BluetoothDevice device, int discoveryContext, byte[] scanRecord);
}
