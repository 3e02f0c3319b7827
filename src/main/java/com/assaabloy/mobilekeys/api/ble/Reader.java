package com.assaabloy.mobilekeys.api.ble;

/** A lock reader the phone can open. */
public class Reader {
    private final String address;
    private final String name;
    private final boolean enhancedTapSupported;
    private final boolean nfcTapPreferred;
    private final boolean networkSupported;

    public Reader(String address, String name) {
        this(address, name, false, false, false);
    }

    public Reader(String address, String name, boolean enhancedTapSupported, boolean nfcTapPreferred,
                  boolean networkSupported) {
        this.address = address;
        this.name = name;
        this.enhancedTapSupported = enhancedTapSupported;
        this.nfcTapPreferred = nfcTapPreferred;
        this.networkSupported = networkSupported;
    }

    public String getName() {
        return name;
    }

    public boolean isEnhancedTapSupported() {
        return enhancedTapSupported;
    }

    public boolean isNfcTapPreferred() {
        return nfcTapPreferred;
    }

    public boolean isNetworkSupported() {
        return networkSupported;
    }

    @Override
    public String toString() {
        return "Reader[" + name + ", " + address + "]";
    }
}
