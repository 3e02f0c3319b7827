package com.telmerex.mobile.sdk.api.types;

/**
 * Codes 0 and 1 are explicit; getValue does not depend on declaration order.
 */
public enum NeonFileDefaultMode {

    /**
     * Default NeonFile for mobile app.
     */
    MOBILE_APP_DEFAULT(0),

    /**
     * Default NeonFile for LC project.
     */
    LC_PROJECT_DEFAULT(1);

    private int mValue;

    private NeonFileDefaultMode(int value) {
        this.mValue = value;
    }

    public int getValue() {
        return this.mValue;
    }
}
