package com.brivono.fs.trframework;

/**
 * Codes are fixed values 0xA001 to 0xA009. getCode returns these values rather than ordinal(), so
 * reordering constants keeps codes stable, and each new code needs its own distinct value.
 */
enum TRServerErrorCode {
    /// Unexpected response from the server.
    TRServerErrorCodeUnexpectedResponse(0xA001),

    /// A header field was missing from the server's response.
    TRServerErrorCodeMissingHeaderField(0xA002),

    /// A field was missing from a response's body.
    TRServerErrorCodeMissingBodyField(0xA003),

    /// Decrypting a response failed.
    TRServerErrorCodeDecryptFailed(0xA004),

    /// The client challenge in the response did not match.
    TRServerErrorCodeClientChallengeMismatch(0xA005),

    /// The authorization ID in the response did not match.
    TRServerErrorCodeAuthorizationIdMismatch(0xA006),

    /// An application error occurred.
    TRServerErrorCodeAppError(0xA007),

    /// A request has timed out.
    TRServerErrorCodeTimeout(0xA008),

    /// A network failure occurred.
    TRServerErrorCodeNetworkFailure(0xA009);

    private final int code;

    TRServerErrorCode(int code) {

        this.code = code;
    }

    public final int getCode() {
        return code;
    }
}
