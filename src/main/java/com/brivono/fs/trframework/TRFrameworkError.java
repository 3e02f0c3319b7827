/*
 * Lists the error codes that framework calls report. Each constant carries a fixed int, exposed by
 * intVal and mapped back to a constant by fromIntVal. These codes are not the enum ordinals, so
 * they are what external callers should compare or store.
 */
package com.brivono.fs.trframework;

/**
 * TRFrameworkError defines error codes for TRFramework api calls
 * */
public enum TRFrameworkError {

    TRFrameworkErrorApiNotInitialized(1),
    @Deprecated
    TRFrameworkErrorInvalidAuthCode(2),
    TRFrameworkErrorAlreadyAuthorized(3),
    TRFrameworkErrorSyncActive(4),
    @Deprecated
    TRFrameworkErrorDiscoveryActive(5),
    TRFrameworkErrorDeviceActive(6),
    TRFrameworkErrorOpenDeviceCardDataNotAccepted(7),
    TRFrameworkErrorDeviceCommunicationFailure(8),
    TRFrameworkErrorSyncFailure(9),
    TRFrameworkErrorHostCommandNotSupported(10),
    TRFrameworkErrorUserCancelled(11),
    TRFrameworkErrorDeviceCommandPending(12),
    TRFrameworkErrorPostFlashDiscoveryFailed(14),
    TRFrameworkErrorPostFlashVersionCheckFailed(15),
    @Deprecated
    TRFrameworkErrorCredentialSyncFailure(16),
    TRFrameworkErrorDeviceConnectionFailure(17),
    TRFrameworkErrorDeviceCredentialsNotFound(18),
    TRFrameworkErrorDiscoveryCancelled(19),
    TRFrameworkErrorBTLENotSupported(20),
    TRFrameworkErrorBTLEOff(21),
    TRFrameworkErrorBTLEDisconnected(22),
    TRFrameworkErrorTimeValidationFailed(23),
    TRFrameworkErrorInvalidParam(24),
    TRFrameworkErrorAuthorizationInvalidated(25),
    TRFrameworkErrorScanningTooFrequently(26),
    TRFrameworkErrorBadPin(27),
    TRFrameworkErrorLocationServicesDisabled(28),
    @Deprecated
    TRFrameworkErrorInsufficientLocationPermissions(29),

    /**
     * Shares code 29 with the constant above, so fromIntVal(29) returns the earlier-declared
     * TRFrameworkErrorInsufficientLocationPermissions.
     */
    TRFrameworkErrorInsufficientDiscoveryPermissions(29),
    @Deprecated
    TRFrameworkErrorCredentialsInvalidated(32),
    TRFrameworkErrorSerialNumberDisabled(33),
    TRFrameworkErrorInitFailureIncorrectPassword(34),
    TRFrameworkErrorIncorrectPinCode(35),
    TRFrameworkErrorPrivacyModeEnabled(36),
    TRFrameworkErrorBrokerLockout(37),
    TRFrameworkErrorBrokerMaintenanceRequired(38),
    TRFrameworkErrorServerTimeout(39),
    TRFrameworkErrorRemoteRtcUpdateDownloadFailed(40),
    TRFrameworkErrorUndefinedDeviceFailure(41),

    TRFrameworkErrorNetworkApiCallActive(44),

    TRFrameworkErrorInvalidApiCall(48),

    TRFrameworkErrorTransferNotAllowed(49),
    TRFrameworkErrorLicenseNotFound(50),
    TRFrameworkErrorIncorrectModuleCode(51),
    TRFrameworkErrorIncorrectAccessCode(52),
    TRFrameworkErrorAccessHourRestriction(53),
    /**
     * 0xffff is 65535, far above every other code.
     */
    TRFrameworkErrorUndefined(0xffff)
    ;

    /**
     * Distinct from ordinal(): TRFrameworkErrorPostFlashDiscoveryFailed has ordinal 12 but code
     * 14, because 13 is skipped.
     */
    private final int code;

    TRFrameworkError(int v) {
        code = v;
    }

    /**
     * Scans the constants in declaration order and returns the first whose code equals v. Values
     * with no constant, such as 13, 42 or -1, give null, so callers must handle null.
     */
    static TRFrameworkError fromIntVal(int v) {
        for (TRFrameworkError e: values()) {
            if (e.intVal() == v) {
                return e;
            }
        }

        return null;
    }

    /** The numeric value of the error
     *
     * @return int  The numeric value of the error enumeration
     */
    public final int intVal()
    {
        return code;
    }
}
