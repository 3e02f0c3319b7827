package com.assaabloy.mobilekeys.api.ble.internal;

/** Runs when a network-only opening cannot go over the network. */
public interface DoNotOpenNetworkAction {
    void run();
}
