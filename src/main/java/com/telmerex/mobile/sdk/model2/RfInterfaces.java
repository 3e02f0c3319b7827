/*
 * Records the radio interfaces a device offers, BLE hardware with peripheral and central roles
 * plus HCE hardware, and converts them to and from JSON under the keys "ble" and "hce".
 */
package com.telmerex.mobile.sdk.model2;

import org.json.JSONException;
import org.json.JSONObject;

public final class RfInterfaces {

    public final boolean bleHardware;
    public final boolean blePeripheral;
    public final boolean bleCentral;
    public final boolean hceHardware;

    public RfInterfaces(boolean bleHardware, boolean blePeripheral, boolean bleCentral, boolean hceHardware) {
        this.bleHardware = bleHardware;

        this.blePeripheral = blePeripheral;
        this.bleCentral = bleCentral;
        this.hceHardware = hceHardware;
    }

    public static RfInterfaces fromJson(JSONObject json) throws JSONException {
        // The JSON holds a single BLE flag, so all three BLE fields take the "ble" value; a
        // missing key or a value that is not a boolean throws JSONException.
        boolean ble = json.getBoolean("ble");
        boolean hce = json.getBoolean("hce");
        return new RfInterfaces(
                ble,
                ble,
                ble,
                hce
        );
    }

    public boolean getBleHardware() {
        return this.bleHardware;
    }

    public boolean getBlePeripheral() {
        return this.blePeripheral;
    }

    public boolean getHceHardware() {
        return this.hceHardware;
    }

    @Override
    public boolean equals(Object obj) {
        if(this == obj) {
            return true;
        }

        if(obj == null || this.getClass() != obj.getClass()) {
            return false;
        }

        final RfInterfaces compareWithThis = (RfInterfaces)obj;
        // Equality looks only at bleHardware and hceHardware, so objects that differ just in the
        // peripheral or central role are equal; hashCode uses the same two fields.
        return this.bleHardware == compareWithThis.bleHardware && this.hceHardware == compareWithThis.hceHardware;
    }

    @Override
    public int hashCode() {
        int hashcode = 0;
        // Each of the four flag combinations gets its own value: 0, 1, 31 or 32.
        hashcode = (this.bleHardware ? 1 : 0) * 31
                + (this.hceHardware ? 1 : 0);
        return hashcode;
    }

    @Override
    public String toString() {
        return "RfInterfaces" +
                ", BLW HW:" + this.bleHardware +
                " BLE Peripheral:" + this.blePeripheral +
                ", BLE Central: " + this.bleCentral +
                ", HCE HW: " + this.hceHardware;
    }

    public boolean getBleCentral() {
        return this.bleCentral;
    }

    public static JSONObject toJson(RfInterfaces rfInterfaces) throws JSONException  {
        JSONObject rfInterface = new JSONObject();
        // The peripheral and central flags are not written, so fromJson on this output sets all
        // three BLE fields to bleHardware.
        rfInterface.put("ble", rfInterfaces.getBleHardware());
        rfInterface.put("hce", rfInterfaces.getHceHardware());
        return rfInterface;
    }
}
