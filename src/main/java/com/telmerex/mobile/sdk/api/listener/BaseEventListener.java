package com.telmerex.mobile.sdk.api.listener;

/**
 * Marker type with no methods; all SDK listener interfaces extend it.
 */
public interface BaseEventListener {
    /**
     * Common base of all SDK event listeners.
     */
}
