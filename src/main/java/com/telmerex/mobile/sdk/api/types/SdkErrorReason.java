package com.telmerex.mobile.sdk.api.types;

/**
 * Detailed cause behind an SdkStatus. Inside this interface the name SdkError resolves to the
 * nested enum below, not the top-level SdkError, so getSdkErrorCode returns
 * SdkErrorReason.SdkError. getErrorCode is a bare int; read it together with getReasonType, which
 * names its origin.
 */
public interface SdkErrorReason {

    /**
     * Get SdkError from SdkErrorReason.
     * @return SdkError
     */
    SdkError getSdkErrorCode();

    /**
     * Get the origin of the error.
     * @return Type
     */
    Type getReasonType();

    /**
     * Get the error code.
     * @return error code
     */
    int getErrorCode();

    /**
     * Get string containing description.
     * @return error description
     */
    String getErrorDescription();

    /**
     * Origin of an error; codes 0 to 3 are set explicitly.
     */
    enum Type {

        OK(0),

        /**
         * Error is SDK related.
         */
        SDK_ERROR(1),

        /**
         * HTTP error.
         */
        HTTP_ERROR(2),

        /**
         * Error code originates from the backend.
         */
        BACKEND_ERROR(3);

        private int mValue;

        private Type(int value) {
            this.mValue = value;
        }

        public int getValue() {
            return this.mValue;
        }
    }

    /**
     * Reason codes, separate from the top-level SdkError even though both have OK as 0 and
     * GENERAL_ERROR as 1. Other numbers differ in meaning: 10 is NEON_FILE_NOT_FOUND here but
     * REGISTRATION_WITH_BACKEND_FAILED there.
     */
    enum SdkError {

        OK(0),
        GENERAL_ERROR(1),

        /**
         * Wrong parameter.
         */
        WRONG_PARAMETER(2),

        /**
         * Operation was performed while SDK was not started.
         */
        NOT_STARTED(5),

        /**
         * NeonFile was not found.
         */
        NEON_FILE_NOT_FOUND(10),

        /**
         * NeonFile was in the wrong state for the requested operation.
         */
        NEON_FILE_IN_WRONG_STATE(11),

        /**
         * RF interface is not registered in the SDK.
         */
        RF_INTERFACE_NOT_REGISTERED(20),

        /**
         * RF interface is not active.
         */
        RF_INTERFACE_NOT_ACTIVE(21),

        /**
         * RF interface is overloaded.
         */
        RF_INTERFACE_OVERLOAD(22),

        /**
         * RF interface is not enabled in hardware.
         */
        RF_INTERFACE_NOT_HW_ENABLED(23),

        /**
         * Backend configuration error.
         */
        BACKEND_CONFIGURATION_ERROR(30),

        /**
         * Backend communication error.
         */
        BACKEND_COMMUNICATION_ERROR(31),

        /**
         * SDK is not registered.
         */
        SDK_NOT_REGISTERED(40),

        /**
         * LC message queue is full.
         */
        LC_MESSAGE_QUEUE_FULL(50),

        /**
         * LC message queue for the backend is full.
         */
        LC_MESSAGE_QUEUE_FOR_BACKEND_FULL(51),

        /**
         * Password queue is full.
         */
        PASSWORD_QUEUE_FULL(60),

        /**
         * Device storage is full.
         */
        DEVICE_STORAGE_FULL(70),

        /**
         * Connection failed due to a timeout.
         */
        CONNECTION_FAILED_TIMEOUT(80),

        /**
         * Connection was aborted by the app.
         */
        CONNECTION_FAILED_ABORTED_BY_APP(81),

        /**
         * ReaderFoundReport is invalid.
         */
        READER_FOUND_REPORT_INVALID(90);

        private final int mValue;

        private SdkError(int value) {
            this.mValue = value;
        }

        public int getValue() {
            return this.mValue;
        }

        /**
         * Maps a code back to its constant. Unused or unknown numbers fall back to GENERAL_ERROR,
         * so fromInt(3) yields a constant whose getValue is 1, not 3. A new constant needs a case
         * here as well.
         */
        public static SdkError fromInt(int val) {
            switch (val) {
                case 0:
                    return OK;
                case 1:
                    return GENERAL_ERROR;
                case 2:
                    return WRONG_PARAMETER;
                case 5:
                    return NOT_STARTED;
                case 10:
                    return NEON_FILE_NOT_FOUND;
                case 11:
                    return NEON_FILE_IN_WRONG_STATE;
                case 20:
                    return RF_INTERFACE_NOT_REGISTERED;
                case 21:
                    return RF_INTERFACE_NOT_ACTIVE;
                case 22:
                    return RF_INTERFACE_OVERLOAD;
                case 23:
                    return RF_INTERFACE_NOT_HW_ENABLED;
                case 30:
                    return BACKEND_CONFIGURATION_ERROR;
                case 31:
                    return BACKEND_COMMUNICATION_ERROR;
                case 40:
                    return SDK_NOT_REGISTERED;
                case 50:
                    return LC_MESSAGE_QUEUE_FULL;
                case 51:
                    return LC_MESSAGE_QUEUE_FOR_BACKEND_FULL;
                case 60:
                    return PASSWORD_QUEUE_FULL;
                case 70:
                    return DEVICE_STORAGE_FULL;
                case 80:
                    return CONNECTION_FAILED_TIMEOUT;
                case 81:
                    return CONNECTION_FAILED_ABORTED_BY_APP;
                case 90:
                    return READER_FOUND_REPORT_INVALID;
                default:
                    return GENERAL_ERROR;
            }
        }
    }
}
