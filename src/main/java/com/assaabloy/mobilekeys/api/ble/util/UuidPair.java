package com.assaabloy.mobilekeys.api.ble.util;

import java.util.UUID;

/** The GATT service UUID of a lock service code and the UUID of its characteristic. */
public final class UuidPair {
    private static final String BASE_SUFFIX = "-0000-1000-8000-00805f9b34fb";

    private final UUID serviceUuid;
    private final UUID characteristicUuid;

    public UuidPair(UUID serviceUuid, UUID characteristicUuid) {
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
    }

    /** The lock service code goes into the first 32 bits of the Bluetooth base UUID; the characteristic follows it. */
    public static UuidPair forLockServiceCode(int lockServiceCode) {
        return new UuidPair(UUID.fromString(String.format("%08x", lockServiceCode) + BASE_SUFFIX),
                UUID.fromString(String.format("%08x", lockServiceCode + 1) + BASE_SUFFIX));
    }

    public UUID getServiceUuid() {
        return serviceUuid;
    }

    public UUID getCharacteristicUuid() {
        return characteristicUuid;
    }
}
