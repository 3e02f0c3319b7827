package com.assaabloy.mobilekeys.api.ble;

/** A BLE device seen by the SDK: its address and advertised name. */
public class Device {
    private final String address;
    private final String name;

    public Device(String address, String name) {
        this.address = address;
        this.name = name;
    }

    public String address() {
        return address;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name + " (" + address + ")";
    }
}
