/*
 * Receives the mobile key list once nearby lock discovery finishes.
 */
package com.seltetor.managers.DigitalKeys;

import com.seltetor.managers.DigitalKeys.Models.DigitalKeysMobileKey;

import java.util.List;

public interface DiscoverNearbyLocksCallback {

    public void discoveryCompleted(List<DigitalKeysMobileKey> digitalKeysMobileKeys);
}
