package com.assaabloy.mobilekeys.api.internal;

/** Error codes of the SDK's internal failures. */
public enum InternalErrorCode {
    UNKNOWN_ERROR,
    INTERNAL_ERROR,
    API_SESSION_CLOSED,
    SDK_BUSY,
    SECURE_ELEMENT_ERROR,
    ENDPOINT_ERROR,
    SERVER_COMMUNICATION_FAILED,
    UNKNOWN_INVITATION_CODE,
    DATA_STORAGE_ENCRYPTION_FAILED,
    DATA_STORAGE_DECRYPTION_FAILED;

    /** Maps an HTTP status of the endpoint server to an error code. */
    public static InternalErrorCode fromStatusCode(int statusCode) {
        if (statusCode == 400 || statusCode == 404) {
            return UNKNOWN_INVITATION_CODE;
        } else if (statusCode == 409 || statusCode == 429) {
            return SDK_BUSY;
        } else if (statusCode >= 500 || statusCode <= 0) {
            return SERVER_COMMUNICATION_FAILED;
        }
        return UNKNOWN_ERROR;
    }
}
