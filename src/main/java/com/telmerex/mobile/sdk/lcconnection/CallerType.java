package com.telmerex.mobile.sdk.lcconnection;

/**
 * caller types of LC requests
 */
public enum CallerType {
    /**
     * LcRequestHandler accepts a request only when its caller field is exactly "LC".
     */
    LC,
    SDK
}
