/*
 * Extends the library Device with a bonded flag that callers set and read.
 */
package app.keystore;

import com.assaabloy.mobilekeys.api.ble.Device;

/**
 * Class for containing details of BLE Devices
 */
public class BleDevice extends Device {
    /**
     * Defaults to false until setBonded is called.
     */
    private boolean bonded;

    public BleDevice(String address, String name) {
        super(address, name);
    }

    public boolean getBonded() {
        return this.bonded;
    }

    public void setBonded(boolean bonded) {
        this.bonded = bonded;
    }
}
