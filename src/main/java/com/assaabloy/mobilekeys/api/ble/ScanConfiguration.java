package com.assaabloy.mobilekeys.api.ble;

import com.assaabloy.mobilekeys.api.ble.util.UuidPair;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** What BLE scanning looks for (lock service codes) and how (triggers, scan mode, sensitivity, roles). */
public class ScanConfiguration {
    private final RootOpeningTrigger rootOpeningTrigger;
    private final ScanMode scanMode;
    private final RssiSensitivity rssiSensitivity;
    private final boolean allowBackgroundScanning;
    private final BluetoothMode bluetoothMode;
    private int[] lockServiceCodes;
    private volatile Object owner;

    private ScanConfiguration(Builder builder) {
        this.rootOpeningTrigger = new RootOpeningTrigger(builder.openingTriggers);
        this.scanMode = builder.scanMode;
        this.rssiSensitivity = builder.rssiSensitivity;
        this.allowBackgroundScanning = builder.allowBackgroundScanning;
        this.bluetoothMode = BluetoothMode.CENTRAL;
        this.lockServiceCodes = builder.lockServiceCodes.clone();
    }

    public synchronized void setLockServiceCodes(int... lockServiceCodes) {
        this.lockServiceCodes = lockServiceCodes.clone();
    }

    /** The service / characteristic UUID pair of each lock service code. */
    public synchronized Map<Integer, UuidPair> lockServiceCodeUuids() {
        Map<Integer, UuidPair> map = new LinkedHashMap<>();
        for (int code : lockServiceCodes) {
            map.put(code, UuidPair.forLockServiceCode(code));
        }
        return map;
    }

    public BluetoothMode bluetoothMode() {
        return bluetoothMode;
    }

    public boolean allowBackgroundScanning() {
        return allowBackgroundScanning;
    }

    public ScanMode scanMode() {
        return scanMode;
    }

    public RssiSensitivity rssiSensitivity() {
        return rssiSensitivity;
    }

    /** The trigger that combines all configured triggers. */
    public OpeningTrigger getRootOpeningTrigger() {
        return rootOpeningTrigger;
    }

    /** Makes the scanning controller the owner of this configuration; it receives the opening requests. */
    public void ЖЖЖЖЖ04160416(Object controller) {
        owner = controller;
        rootOpeningTrigger.setActionHandler(controller instanceof OpeningTrigger.ActionHandler
                ? (OpeningTrigger.ActionHandler) controller : null);
    }

    /** Releases the configuration from its scanning controller. */
    public void Ж0416ЖЖЖ04160416() {
        owner = null;
        rootOpeningTrigger.setActionHandler(null);
    }

    private static final class RootOpeningTrigger extends OpeningTrigger {
        private final List<OpeningTrigger> triggers;

        RootOpeningTrigger(OpeningTrigger[] triggers) {
            super(ConnectionMode.BLE_AND_NETWORK);
            this.triggers = Arrays.asList(triggers.clone());
        }

        @Override
        public List<Reader> listReaders() {
            List<Reader> all = super.listReaders();
            for (OpeningTrigger trigger : triggers) {
                for (Reader reader : trigger.listReaders()) {
                    if (!all.contains(reader)) {
                        all.add(reader);
                    }
                }
            }
            return all;
        }
    }

    public static class Builder {
        private final OpeningTrigger[] openingTriggers;
        private final int[] lockServiceCodes;
        private ScanMode scanMode = ScanMode.OPTIMIZE_POWER_CONSUMPTION;
        private RssiSensitivity rssiSensitivity = RssiSensitivity.NORMAL;
        private boolean allowBackgroundScanning;

        public Builder(OpeningTrigger[] openingTriggers, int lockServiceCode) {
            if (openingTriggers == null || openingTriggers.length == 0) {
                throw new IllegalArgumentException("At least one opening trigger is required");
            }
            this.openingTriggers = openingTriggers.clone();
            this.lockServiceCodes = new int[] {lockServiceCode};
        }

        public Builder setScanMode(ScanMode scanMode) {
            this.scanMode = scanMode;
            return this;
        }

        public Builder setRssiSensitivity(RssiSensitivity rssiSensitivity) {
            this.rssiSensitivity = rssiSensitivity;
            return this;
        }

        public Builder setAllowBackgroundScanning(boolean allowBackgroundScanning) {
            this.allowBackgroundScanning = allowBackgroundScanning;
            return this;
        }

        public ScanConfiguration build() {
            return new ScanConfiguration(this);
        }
    }
}
