package com.telmerex.mobile.sdk.api.types;

/**
 * Operation-level error codes, grouped by area in sparse decades: 10s for backend registration,
 * 30s for NeonFile and sync requests, 50 for RfInterface, 60 for connection and 70s for LC
 * messages. Unlike SdkErrorReason.SdkError, this enum has no fromInt, and the two enums reuse
 * numbers with different meanings.
 */
public enum SdkError {

    /**
     * Operation succeeded without error.
     */
    OK(0),

    /**
     * Unspecified error.
     */
    GENERAL_ERROR(1),

    /**
     * Registration with the backend failed.
     */
    REGISTRATION_WITH_BACKEND_FAILED(10),

    /**
     * Unregister with the backend failed.
     */
    UNREGISTER_WITH_BACKEND_FAILED(11),

    /**
     * Request to add a neon file failed.
     */
    REQUEST_ADD_NEON_FILE_FAILED(31),

    /**
     * Request to remove a neon file failed.
     */
    REQUEST_REMOVE_NEON_FILE_FAILED(32),

    /**
     * Synchronize with backend failed.
     */
    SYNCHRONIZE_WITH_BACKEND_FAILED(33),

    /**
     * Failed to change the active state of a NeonFile.
     */
    SET_NEON_FILE_ACTIVE_FAILED(34),

    /**
     * Failed to change the active state of an RfInterface.
     */
    SET_RF_INTERFACE_ACTIVE_FAILED(50),

    /**
     * Connection to reader failed.
     */
    CONNECT_TO_READER_FAILED(60),

    /**
     * Sending an LC message failed.
     */
    LC_MESSAGE_SEND_FAILED(70),

    /**
     * Sending a password failed.
     */
    PASSWORD_SEND_FAILED(71),

    /**
     * Forwarding an LC message to the backend failed.
     */
    LC_MESSAGE_TO_BACKEND_FAILED(72);

    private int mValue;

    private SdkError(int value) {
        this.mValue = value;
    }

    public int getValue() {
        return this.mValue;
    }
}
