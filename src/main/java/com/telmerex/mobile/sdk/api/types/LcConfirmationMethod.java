package com.telmerex.mobile.sdk.api.types;

public enum LcConfirmationMethod {
    /**
     * Registration code is sent by e-mail.
     */
    EMAIL,
    /**
     * Registration code is sent by SMS.
     */
    SMS
}
