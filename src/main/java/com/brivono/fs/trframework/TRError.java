/*
 * Builds and carries framework errors: an error code, a message, a recovery suggestion, an
 * optional exception and a map of string details. Static factories turn lock device status codes,
 * keybox exit states, server JSON and HTTP responses, and Bluetooth, location and permission
 * checks into instances, and device codes are translated through frameworkErrorForCode. The
 * constructor fills a missing message from describeError, the code in hex and any underlying code.
 * It fills a missing suggestion from recoverySuggestionFor. Many factories then overwrite the
 * message or suggestion directly on the new object. Instances can also pass through a Parcel, with
 * the details map carried as a Bundle of strings.
 */
package com.brivono.fs.trframework;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

/**
 * <h4>Overview</h4>
 * A wrapper object for Framework error codes
 */
public final class TRError implements Parcelable {
    /**
     * kTRFrameworkErrorDomain is only text placed in the invalidParam and invalidApiCall messages.
     * The other constants are keys in additionalInfo, so the getters must read a value under the
     * same key it was written with.
     */
    public static final String kTRFrameworkErrorDomain = "TRFrameworkErrorDomain";
    public static final String kTRFrameworkInvalidParamKey = "TRFrameworkInvalidParamKey";
    public static final String kTRFrameworkInvalidParamReasonKey = "TRFrameworkInvalidParamReasonKey";
    public static final String kTRFrameworkInvalidApiCallMethodKey = "TRFrameworkInvalidApiCallMethodKey";
    public static final String kTRFrameworkInvalidApiCallReasonKey = "TRFrameworkInvalidApiCallReasonKey";
    public static final String kTRFrameworkKeyboxSessionTimeKey = "TRFrameworkKeyboxSessionTimeKey";
    /**
     * Holds the raw device or server code as a decimal string. buildMessage prints it in hex, and
     * getUnderlyingError parses it back to a Long.
     */
    public static final String kTRFrameworkUnderlyingErrorCodeKey = "TRFrameworkUnderlyingError";
    /**
     * Holds the comma-joined permission list that insufficientPermissions writes and
     * getRequiredPermissionsExtra splits apart again.
     */
    public static final String kTRFrameworkRequiredLocationPermissionsKey = "TRFrameworkRequiredLocationPermissionsKey";

    /**
     * buildMessage, toString and writeToParcel all call intVal on this, so it must be set before
     * any of them runs.
     */
    private TRFrameworkError errorCode;
    /**
     * The constructor fills this when it is null, but many factories replace it afterwards, so the
     * final text comes from whichever assignment ran last.
     */
    private String errorMessage;
    private String recoverySuggestion;
    private Exception exception;
    /**
     * This is a raw map whose keys and values are expected to be Strings: toBundle casts both, and
     * getAdditionalInfoString casts each value.
     */
    private HashMap additionalInfo;

    /**
     * Lets Android rebuild instances from a Parcel through the private Parcel constructor.
     */
    public static final Parcelable.Creator<TRError> CREATOR
            = new Parcelable.Creator<TRError>() {
        @Override
        public TRError createFromParcel(Parcel in) {
            return new TRError(in);
        }

        @Override
        public TRError[] newArray(int size) {
            return new TRError[size];
        }
    };

    /**
     * The shorter constructors all funnel into the five-argument one with a null message and
     * suggestion, so each gets the built defaults.
     */
    public TRError(TRFrameworkError errorCode) {
        this(errorCode, null, null);
    }

    public TRError(TRFrameworkError errorCode, Exception exception) {
        this(errorCode, exception, null);
    }

    public TRError(TRFrameworkError errorCode, HashMap<String, String> additionalInfo) {
        this(errorCode, null, additionalInfo);
    }

    public TRError(TRFrameworkError errorCode, Exception exception, HashMap<String, String> additionalInfo) {
        this(errorCode, null, null, exception, additionalInfo);
    }

    /**
     * Stores every argument as given, then fills only the fields that are still null. Passing a
     * non-null message or suggestion suppresses the matching default.
     */
    public TRError(TRFrameworkError errorCode, String errorMessage, String recoverySuggestion,
                   Exception exception, HashMap<String, String> additionalInfo) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.exception = exception;
        this.additionalInfo = additionalInfo;
        this.recoverySuggestion = recoverySuggestion;

        // buildMessage reads errorCode and additionalInfo, so it has to run after those fields are
        // assigned above.
        if (this.errorMessage == null) {
            this.errorMessage = buildMessage();
        }
        //Fall back to the default recovery suggestion for the error code
        if (this.recoverySuggestion == null) {
            this.recoverySuggestion = recoverySuggestionFor(errorCode);
        }
    }

    /**
     * Joins the describeError text, the framework code in upper-case hex and, when present, the
     * underlying code in hex. For example, an intVal of 26 adds "0x1A", and an underlying entry of
     * "36865" adds "UnderlyingErrorCode: 0x9001".
     */
    private String buildMessage() {
        String message = describeError(errorCode) +
                "\nTRFrameworkError: 0x" + Integer.toHexString(errorCode.intVal()).toUpperCase();
        if (additionalInfo != null && additionalInfo.containsKey(kTRFrameworkUnderlyingErrorCodeKey)) {
            String errorCode = (String) additionalInfo.get(kTRFrameworkUnderlyingErrorCodeKey);
            if (errorCode != null) {
                // Long.MAX_VALUE serves as the parse-failure marker, so a non-numeric entry, or
                // one equal to Long.MAX_VALUE itself, adds no underlying-code line.
                long code = ArgumentValidator.parseLongOr(errorCode, Long.MAX_VALUE);
                if (code != Long.MAX_VALUE) {
                    message += "\nUnderlyingErrorCode: 0x" + Long.toHexString(code).toUpperCase();
                }
            }
        }
        return message;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: int code, serializable
     * exception, message, suggestion, then Bundle. Changing one side without the other misaligns
     * every later read. The constructor defaults are not applied again here.
     */
    private TRError(Parcel in) {
        errorCode = TRFrameworkError.fromIntVal(in.readInt());
        exception = (Exception) in.readSerializable();
        errorMessage = in.readString();
        recoverySuggestion = in.readString();
        // An empty Bundle comes back as a null map, so an error parcelled with an empty map
        // returns with no map at all.
        additionalInfo = fromBundle(in.readBundle(Bundle.class.getClassLoader()));
    }

    /**
     * Returns null for status 0, which means no error. Any other code is mapped through
     * frameworkErrorForCode and kept as the underlying code. Unlike fromDeviceCode, this applies
     * no 0x902C override.
     */
    static TRError fromCodeWithMap(int deviceCode) {
        return deviceCode == 0 ? null : new TRError(frameworkErrorForCode(deviceCode),
                new HashMap<String, String>() {{
                    put(kTRFrameworkUnderlyingErrorCodeKey, String.valueOf(deviceCode));
                }});
    }

    /**
     * Works like fromCodeWithMap, except that device code 0x902C becomes
     * TRFrameworkErrorHostCommandNotSupported. 0x902C has no case in the table and lies in
     * 0x9000-0x90FF, so without this step it would be an undefined device failure.
     */
    static TRError fromDeviceCode(int deviceCode) {
        if (deviceCode == 0) {
            return null;
        }

        TRFrameworkError frameworkErr = frameworkErrorForCode(deviceCode);

        if (deviceCode == 0x902C) {
            frameworkErr = TRFrameworkError.TRFrameworkErrorHostCommandNotSupported;
        }

        // The underlying code is stored in decimal; for example, 0x9A13 is stored as "39443".
        return new TRError(frameworkErr, new HashMap<String, String>() {{
            put(kTRFrameworkUnderlyingErrorCodeKey, String.valueOf(deviceCode));
        }});
    }

    /**
     * Exit code 0 means no error, and null is returned.
     */
    static TRError fromKeyboxState(DeviceErrorInfo info) {
        if (info.exitCode == 0) {
            return null;
        }

        TRFrameworkError frameworkErr;
        // For exit code 0x9A29 with a recorded startSessionError, that error object is returned as
        // it is, without the broker time. Code 0x9A29 without one falls to frameworkErrorForCode,
        // which has no case for it and, being above 0x90FF, yields TRFrameworkErrorUndefined.
        if (info.exitCode == 0x9A29 && info.startSessionError != null) {
            return info.startSessionError;
        } else {
            frameworkErr = frameworkErrorForCode(info.exitCode);
        }

        // Both the exit code and the broker time are stored as decimal strings, so
        // getAdditionalInfoLong can read either back as a number.
        return new TRError(frameworkErr, new HashMap<String, String>() {{
            put(kTRFrameworkUnderlyingErrorCodeKey, String.valueOf(info.exitCode));
            put(kTRFrameworkKeyboxSessionTimeKey, String.valueOf(info.brokerTime));
        }});
    }

    /**
     * Groups device status codes into framework errors, with several codes falling through to the
     * same return. A code that is not listed is classed by range: 0x9001 gives
     * TRFrameworkErrorUndefinedDeviceFailure, while 0x9A50 or a negative value gives
     * TRFrameworkErrorUndefined.
     */
    static TRFrameworkError frameworkErrorForCode(int deviceCode) {
        switch (deviceCode) {
            case 0x9010:
            case 0x9011:
            case 0x9028:
            case 0x9086:
            case 0x90FF:
            case 0x9A01:
            case 0x9A02:
            case 0x9A03:
            case 0x9A06:
            case 0x9A11:
            case 0x9A12:
            case 0x9A32:
            case 0x9A33:
            case 0x9A35:
                return TRFrameworkError.TRFrameworkErrorDeviceCommunicationFailure;
            case 0x9025:
            case 0x9042:
            case 0x9043:
            case 0x9046:
            case 0x9A07:
            case 0x9A08:
            case 0x9A09:
            case 0x9A0B:
            case 0x9A30:
            case 0x9A31:
                return TRFrameworkError.TRFrameworkErrorAuthorizationInvalidated;
            case 0x9027:
            case 0x904B:
            case 0x9076:
                return TRFrameworkError.TRFrameworkErrorTimeValidationFailed;
            case 0x9041:
            case 0x9074:
            case 0x9075:
                return TRFrameworkError.TRFrameworkErrorBrokerLockout;
            case 0x904C:
                return TRFrameworkError.TRFrameworkErrorOpenDeviceCardDataNotAccepted;
            case 0x9071:
            case 0x9073:
                return TRFrameworkError.TRFrameworkErrorIncorrectPinCode;
            case 0x9072:
                return TRFrameworkError.TRFrameworkErrorIncorrectModuleCode;
            case 0x9077:
                return TRFrameworkError.TRFrameworkErrorIncorrectAccessCode;
            case 0x907A:
                return TRFrameworkError.TRFrameworkErrorAccessHourRestriction;
            case 0x907B:
                return TRFrameworkError.TRFrameworkErrorPrivacyModeEnabled;
            case 0x9080:
            case 0x90DC:
            case 0x90F0:
            case 0x90F1:
            case 0x90F2:
            case 0x90F3:
            case 0x90F4:
            case 0x90F5:
            case 0x90F6:
            case 0x90F7:
            case 0x90F8:
                return TRFrameworkError.TRFrameworkErrorBrokerMaintenanceRequired;
            case 0x9A13:
            case 0x9A23:
                return TRFrameworkError.TRFrameworkErrorDeviceCredentialsNotFound;
            case 0x9A17:
                return TRFrameworkError.TRFrameworkErrorBTLEDisconnected;
            case 0x9A21:
            case 0x9A2A:
            case 0x9A2C:
            case 0x9A2D:
            case 0x9A2E:
            case 0x9A2F:
            case 0x9A34:
                return TRFrameworkError.TRFrameworkErrorDeviceConnectionFailure;
            case 0x9A25:
                return TRFrameworkError.TRFrameworkErrorRemoteRtcUpdateDownloadFailed;
            case 0x9A26:
                return TRFrameworkError.TRFrameworkErrorDeviceCommandPending;
            case 0x9A28:
                return TRFrameworkError.TRFrameworkErrorDeviceActive;
            case 0x9AFE:
                return TRFrameworkError.TRFrameworkErrorUserCancelled;
            default:
                // Any other code in the device range is an undefined device failure
                boolean undefinedDeviceError = deviceCode >= 0x9000 && deviceCode <= 0x90FF;
                return undefinedDeviceError ? TRFrameworkError.TRFrameworkErrorUndefinedDeviceFailure : TRFrameworkError.TRFrameworkErrorUndefined;
        }
    }

    /**
     * Matches the server ErrorCode string case-insensitively before looking at the HTTP status, so
     * a 401 whose body says BadPin yields TRFrameworkErrorBadPin, not an authorization error. A
     * missing ErrorCode fails every equalsIgnoreCase test and falls through to the status check.
     * Only the transfer and license branches and the final serverError path keep extraInfo; the
     * other branches drop it.
     */
    static TRError fromServerResponse(JSONObject json, HttpResponse response, HashMap extraInfo) {
        String errorCode = JsonUtil.getString(json, "ErrorCode");
        String message = JsonUtil.getString(json, "Message");
        if ("KeyDisabled".equalsIgnoreCase(errorCode)) {
            return new TRError(TRFrameworkError.TRFrameworkErrorSerialNumberDisabled);
        } else if ("BadPin".equalsIgnoreCase(errorCode)) {
            return new TRError(TRFrameworkError.TRFrameworkErrorBadPin);
        } else if ("TransferNotAllowed".equalsIgnoreCase(errorCode)) {
            // %X prints the enum and server codes in upper-case hex. This text replaces the
            // constructor's message. The suggestion stays empty because recoverySuggestionFor has
            // no case for this code.
            String errorMessage = String.format(Locale.US, "\nServer Code: %s\nServer Msg: %s\nTRFramework Error: %X\nTRServer Error: %X",
                    errorCode, message, TRFrameworkError.TRFrameworkErrorTransferNotAllowed.intVal(),
                    TRServerErrorCode.TRServerErrorCodeAppError.getCode());
            TRError tr = new TRError(TRFrameworkError.TRFrameworkErrorTransferNotAllowed, extraInfo);
            tr.errorMessage = errorMessage;
            return tr;
        } else if ("LicenseNotFound".equalsIgnoreCase(errorCode)) {
            // Same layout as the transfer branch, with only the framework code changed; the
            // suggestion is likewise the empty string.
            String errorMessage = String.format(Locale.US, "\nServer Code: %s\nServer Msg: %s\nTRFramework Error: %X\nTRServer Error: %X",
                    errorCode, message, TRFrameworkError.TRFrameworkErrorLicenseNotFound.intVal(),
                    TRServerErrorCode.TRServerErrorCodeAppError.getCode());
            TRError tr = new TRError(TRFrameworkError.TRFrameworkErrorLicenseNotFound, extraInfo);
            tr.errorMessage = errorMessage;
            return tr;
        } else if (response.getStatusCode() == 401) {
            return new TRError(TRFrameworkError.TRFrameworkErrorAuthorizationInvalidated);
        } else {
            // Everything else becomes an Undefined error whose underlying code is
            // TRServerErrorCodeAppError, with extraInfo merged in.
            return serverError(TRServerErrorCode.TRServerErrorCodeAppError, response, extraInfo);
        }
    }

    /**
     * Gives an Undefined error whose message is exactly the given text and which has no exception.
     */
    static TRError withMessage(String message) {
        return undefinedError(message, null);
    }

    /**
     * Both this and dktOnlyError wrap invalidApiCall with a fixed reason, and that reason becomes
     * the recovery suggestion.
     */
    static TRError productCodeUnsupported(String method) {
        return invalidApiCall(method, "Product Code unsupported on this Api.");
    }

    static TRError dktOnlyError(String method) {
        return invalidApiCall(method, "Only DKT keys are allowed to use this Api.");
    }

    /**
     * Builds with the defaults first, then replaces the message and exception. Undefined has no
     * recovery case, so the suggestion is the empty string.
     */
    static TRError undefinedError(String message, Exception exception) {
        TRError tr = new TRError(TRFrameworkError.TRFrameworkErrorUndefined);
        tr.errorMessage = message;
        tr.exception = exception;
        return tr;
    }

    /**
     * Records the parameter name and reason in the map and rewrites both the message and the
     * suggestion. For example, name "pin" with reason "empty" gives "Invalid param: pin, Reason:
     * empty", then a line with the domain and the code in hex, and the suggestion "Check param
     * pin".
     */
    static TRError invalidParam(String name, String reason) {
        TRError tr = new TRError(TRFrameworkError.TRFrameworkErrorInvalidParam, new HashMap<String, String>() {{
            put(kTRFrameworkInvalidParamKey, name);
            put(kTRFrameworkInvalidParamReasonKey, reason);
        }});
        // The domain constant is joined into the format string itself, so any % sign in it would
        // be read as a format specifier.
        tr.errorMessage = String.format(Locale.US, "Invalid param: %s, Reason: %s\n" + kTRFrameworkErrorDomain + ": 0x%X", name, reason, TRFrameworkError.TRFrameworkErrorInvalidParam.intVal());
        tr.recoverySuggestion = String.format(Locale.US, "Check param %s", name);
        return tr;
    }

    /**
     * The reason is stored both in the map and as the recovery suggestion, while the message names
     * only the method.
     */
    static TRError invalidApiCall(String method, String reason) {
        TRError tr = new TRError(TRFrameworkError.TRFrameworkErrorInvalidApiCall, new HashMap<String, String>() {{
            put(kTRFrameworkInvalidApiCallMethodKey, method);
            put(kTRFrameworkInvalidApiCallReasonKey, reason);
        }});
        tr.errorMessage = String.format(Locale.US, "Invalid API Call to method %s.\n" + kTRFrameworkErrorDomain + ": 0x%X", method, TRFrameworkError.TRFrameworkErrorInvalidApiCall.intVal());
        tr.recoverySuggestion = reason;
        return tr;
    }

    /**
     * This and missingHeaderError delegate to serverError with their own server code, adding the
     * missing name under its own key. The framework code is TRFrameworkErrorUndefined, as with
     * every serverError result.
     */
    static TRError missingBodyFieldError(String fieldName, HttpResponse response) {
        return serverError(TRServerErrorCode.TRServerErrorCodeMissingBodyField, response, new HashMap<String, String>() {{
            put("MissingBodyField", fieldName);
        }});
    }

    static TRError missingHeaderError(String header, HttpResponse response) {
        return serverError(TRServerErrorCode.TRServerErrorCodeMissingHeaderField, response, new HashMap<String, String>() {{
            put("MissingHeaderField", header);
        }});
    }

    /**
     * Classed as TRFrameworkErrorSyncFailure, with the network-failure server code as the
     * underlying code. The message stacks the exception text (empty if there is none), the HTTP
     * method with HttpDescriber's description, and buildMessage's output, so the default
     * description and hex codes still close the replacing text.
     */
    static TRError networkFailure(HttpResponse response) {
        HashMap<String, String> info = new HashMap<String, String>() {{
            put(kTRFrameworkUnderlyingErrorCodeKey, String.valueOf(TRServerErrorCode.TRServerErrorCodeNetworkFailure.getCode()));
            put("HTTPMethod", response.getRequest().getMethod());
            put("URL", response.getRequest().getUrl());
        }};

        String info2 = HttpDescriber.describe(response);
        TRError tr = new TRError(TRFrameworkError.TRFrameworkErrorSyncFailure, info);
        Exception exception = response.getException();
        tr.exception = exception;
        String excMessage = exception != null ? exception.getMessage() : "";
        tr.errorMessage = String.format(Locale.US, "Network failure\n\n%s\n\n%s %s\n\n%s",
                excMessage, response.getRequest().getMethod(), info2, tr.buildMessage());
        return tr;
    }

    /**
     * Unlike networkFailure and serverError, this keeps the constructor's default message:
     * describeError plus the hex codes. It records no status code.
     */
    static TRError timeoutError(HttpResponse response) {
        HashMap<String, String> info = new HashMap<String, String>() {{
            put(kTRFrameworkUnderlyingErrorCodeKey, String.valueOf(TRServerErrorCode.TRServerErrorCodeTimeout.getCode()));
            put("HTTPMethod", response.getRequest().getMethod());
            put("URL", response.getRequest().getUrl());
        }};
        // The timeout suggestion comes from recoverySuggestionFor and points at the sync timeout
        // and the network.
        return new TRError(TRFrameworkError.TRFrameworkErrorServerTimeout, info);
    }

    /**
     * Starts from serverError with the unexpected-response code, then attaches the exception. The
     * method, status and URL written here are written again by serverError with the same values.
     */
    static TRError unexpectedResponseError(String message, HttpResponse response, Exception exception) {
        TRServerErrorCode severErrorCode = TRServerErrorCode.TRServerErrorCodeUnexpectedResponse;
        HashMap info = new HashMap<String, String>() {{
            put("HTTPMethod", response.getRequest().getMethod());
            put("HTTPStatusCode", String.valueOf(response.getStatusCode()));
            put("URL", response.getRequest().getUrl());
        }};

        // serverError's message is discarded next, but its map and framework code are kept.
        TRError tr = serverError(severErrorCode, response, info);
        tr.exception = exception;

        String info2 = HttpDescriber.describe(response);
        String excMessage = exception != null ? "\n\n" + exception.getMessage() : "";
        // The caller's text comes first, followed by the exception message (after a blank line)
        // when an exception exists, then the request line and the HTTP status.
        tr.errorMessage = String.format(Locale.US, "Unexpected server response:\n\n%s%s\n\n%s %s\nHTTP %d\nTRFramework Error: %X\nTRServer Error: %X",
                message, excMessage, response.getRequest().getMethod(), info2, response.getStatusCode(), TRFrameworkError.TRFrameworkErrorUndefined.intVal(), severErrorCode.getCode());
        return tr;
    }

    /**
     * Every result carries TRFrameworkErrorUndefined, and the specific cause travels as the server
     * code in the underlying-code entry. Built-in entries are put first and the caller's map is
     * merged over them with putAll, so a caller key such as "URL" replaces the built one.
     */
    static TRError serverError(TRServerErrorCode serverErrorCode, HttpResponse response, HashMap additionalInfo) {

        HashMap info = new HashMap<String, String>() {{
            put(kTRFrameworkUnderlyingErrorCodeKey, String.valueOf(serverErrorCode.getCode()));
            put("HTTPMethod", response.getRequest().getMethod());
            put("HTTPStatusCode", String.valueOf(response.getStatusCode()));
            put("URL", response.getRequest().getUrl());
        }};

        String info2 = HttpDescriber.describe(response);
        String serverCode = "";
        String serverMessage = "";
        if (additionalInfo != null) {
            info.putAll(additionalInfo);
            // When a map is given but lacks ErrorCode or Message, these become null and the
            // message shows the word null. With no map at all, they stay empty strings.
            serverCode = (String) additionalInfo.get("ErrorCode");
            serverMessage = (String) additionalInfo.get("Message");
        }

        // The constructor builds a default message from info, and the format below then replaces
        // it.
        TRError tr = new TRError(TRFrameworkError.TRFrameworkErrorUndefined, info);
        tr.errorMessage = String.format(Locale.US, "%s %s\nHTTP %d\nServer Code: %s\nServer Msg: %s\nTRFramework Error: %X\nTRServer Error: %X",
                response.getRequest().getMethod(), info2, response.getStatusCode(),
                serverCode, serverMessage,
                TRFrameworkError.TRFrameworkErrorUndefined.intVal(), serverErrorCode.getCode());
        return tr;
    }

    /**
     * Returns null when Bluetooth is ready. Hardware support is checked before the enabled state,
     * so a device without BLE reports NotSupported, not Off.
     */
    static TRError checkBluetoothState(Context context) {
        if (!hasBluetoothLe(context)) {
            return new TRError(TRFrameworkError.TRFrameworkErrorBTLENotSupported);
        }

        if (!isBluetoothEnabled(context)) {
            return new TRError(TRFrameworkError.TRFrameworkErrorBTLEOff);
        }

        return null;
    }

    /**
     * Returns null when the scanning prerequisites are met. From API 31 only the Bluetooth scan
     * and connect permissions are checked, and the location setting is not consulted. On API 29
     * and 30 the location setting is checked first, then the permissions. Below 29, either coarse
     * or fine location suffices.
     */
    static TRError checkLocationState(Context context, boolean background) {
        if (Build.VERSION.SDK_INT >= 31) {
            return checkBluetoothScanPermissions(context);
        }

        if (!isLocationEnabled(context)) {
            return new TRError(TRFrameworkError.TRFrameworkErrorLocationServicesDisabled);
        }

        // The background flag matters only on API 29 and 30; the other branches ignore it.
        if (Build.VERSION.SDK_INT >= 29) {
            return checkLocationPermissions(context, background);
        }

        return checkLegacyLocationPermissions(context);
    }

    private static boolean hasBluetoothLe(Context context) {
        return context.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le");
    }

    /**
     * A missing BluetoothManager or adapter counts as disabled, the same as an adapter that is
     * switched off.
     */
    private static boolean isBluetoothEnabled(Context context) {
        BluetoothManager bm = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bm != null) {
            BluetoothAdapter ba = bm.getAdapter();
            if (ba != null) {
                if (!ba.isEnabled()) {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Any failure reading LOCATION_MODE, such as Settings.SettingNotFoundException, is logged and
     * treated as location being off.
     */
    private static boolean isLocationEnabled(Context context) {
        try {
            int locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        } catch (Exception ex) {
            Logger2.logException(TRError.class, "isLocationServicesEnabled", ex);
        }

        return false;
    }

    /**
     * Passes if either coarse or fine location is granted. The reported list still names both, so
     * callers can request them together.
     */
    private static TRError checkLegacyLocationPermissions(Context context) {
        ArrayList<String> requiredPermissionsExtra = new ArrayList();
        requiredPermissionsExtra.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        requiredPermissionsExtra.add(Manifest.permission.ACCESS_FINE_LOCATION);
        if (!hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) && !hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            return insufficientPermissions("Calling app must have Manifest.permission.ACCESS_FINE_LOCATION or Manifest.permission.ACCESS_COARSE_LOCATION to scan for BLE on Android SDK O to P and above (8.0 - 9.0)", requiredPermissionsExtra);
        }

        return null;
    }

    /**
     * Fine location is required in both branches. A background request also adds
     * ACCESS_BACKGROUND_LOCATION to the check and to the reported list.
     */
    private static TRError checkLocationPermissions(Context context, boolean background) {
        ArrayList<String> requiredPermissionsExtra = new ArrayList();
        requiredPermissionsExtra.add(Manifest.permission.ACCESS_FINE_LOCATION);
        boolean hasFineLocation = hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);

        if (background) {
            boolean hasBackgroundLocation = hasPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            // The list gains the background entry before the check, so a failure reports both
            // permissions even when only one is missing.
            requiredPermissionsExtra.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            if (!hasFineLocation || !hasBackgroundLocation) {
                return insufficientPermissions("Calling app must have Manifest.permission.ACCESS_FINE_LOCATION and Manifest.permission.ACCESS_BACKGROUND_LOCATION to scan for BLE in the background on Android SDK Q or greater (10.0 and above)", requiredPermissionsExtra);
            }
        } else if (!hasFineLocation) {
            return insufficientPermissions("Calling app must have Manifest.permission.ACCESS_FINE_LOCATION to scan for BLE on Android SDK Q or greater (10.0 and above)", requiredPermissionsExtra);
        }

        return null;
    }

    /**
     * Both permissions must be granted, and missing either one reports both in the list.
     */
    private static TRError checkBluetoothScanPermissions(Context context) {
        ArrayList<String> requiredPermissionsExtra = new ArrayList();
        requiredPermissionsExtra.add(Manifest.permission.BLUETOOTH_SCAN);
        requiredPermissionsExtra.add(Manifest.permission.BLUETOOTH_CONNECT);

        if (!hasPermission(context, Manifest.permission.BLUETOOTH_SCAN) || !hasPermission(context, Manifest.permission.BLUETOOTH_CONNECT)) {
            return insufficientPermissions("Calling app must have Manifest.permission.BLUETOOTH_SCAN and Manifest.permission.BLUETOOTH_CONNECT to scan for BLE on Android SDK S or greater (12.0 and above)", requiredPermissionsExtra);
        }

        return null;
    }

    /**
     * Replaces whatever map the constructor stored with a new one holding only the permission
     * list. The message keeps the default built when the map was still null, so it has no
     * underlying-code line.
     */
    private static TRError insufficientPermissions(String recommendation, ArrayList<String> requiredPermissions) {
        TRError tr = new TRError(TRFrameworkError.TRFrameworkErrorInsufficientDiscoveryPermissions);
        tr.recoverySuggestion = recommendation;
        tr.additionalInfo = new HashMap<String, String>();
        // Joined with commas, the form getRequiredPermissionsExtra splits on.
        tr.additionalInfo.put(kTRFrameworkRequiredLocationPermissionsKey, ArgumentValidator.joinStrings(ArgumentValidator.listToArray(requiredPermissions), ","));
        return tr;
    }

    private static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns the additional info attached to this error.
     *
     * @return Map of additional info, or null if there is none.
     */
    public HashMap<String, String> getAdditionalInfo() {
        return additionalInfo;
    }

    /**
     * Returns a value from the additional info parsed as a number.
     *
     * @param name The additional info key.
     * @return The parsed value, or null.
     */
    public Long getAdditionalInfoLong(String name) {
        // Passes null as the parse default, so a missing key or unparsable text gives null rather
        // than a number.
        String value = getAdditionalInfoString(name);
        return ArgumentValidator.parseLongOrDefault(value, null);
    }

    /**
     * Returns a value from the additional info.
     *
     * @param name The additional info key.
     * @return The value, or null if the key is not present.
     */
    public String getAdditionalInfoString(String name) {
        // containsKey is checked first, but a key mapped to null also returns null, so callers
        // cannot tell the two cases apart.
        return additionalInfo != null && additionalInfo.containsKey(name) ? (String) additionalInfo.get(name) : null;
    }

    /**
     * Framework error code
     *
     * @see TRFrameworkError
     */
    public TRFrameworkError getErrorCode() {
        return errorCode;
    }

    /**
     * Detailed error for user interaction/logging
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Error Exception (if exists)
     */
    public Exception getException() {
        return exception;
    }

    /**
     * Instructions for recovering from the error.
     */
    public String getRecoverySuggestion() {
        return recoverySuggestion;
    }

    /**
     * Returns a list of permissions that are needed for discovery. This value is set when error is {@link TRFrameworkError#TRFrameworkErrorInsufficientDiscoveryPermissions TRFrameworkError.TRFrameworkErrorInsufficientDiscoveryPermissions}
     */
    public String[] getRequiredPermissionsExtra() {
        // When the key is absent the result is an empty array, not null. A stored value "a,b"
        // splits into two entries.
        String value = getAdditionalInfoString(kTRFrameworkRequiredLocationPermissionsKey);
        return value != null ? value.split(",") : new String[0];
    }


    /**
     * @return - The underlying numeric error code, if applicable.
     */
    public Long getUnderlyingError() {
        // Parses the decimal string stored by the factories, so device code 0x9A13 comes back as
        // 39443. Errors without the key, such as those from checkBluetoothState, return null.
        return getAdditionalInfoLong(kTRFrameworkUnderlyingErrorCodeKey);
    }

    /**
     * Display string with error code and description
     */
    @Override
    public String toString() {
        // Puts the code in upper-case hex before the message, e.g. "0x1A: text". If building that
        // text throws, as it does when errorCode is null, it falls back to Object.toString.
        String msg;
        try {
            msg = String.format(Locale.US, "0x%X: %s", errorCode.intVal(), errorMessage == null ? "null" : errorMessage);
        } catch (Exception ignored) {
            msg = super.toString();
        }

        return msg;
    }

    /**
     * This and isSerialNumberDisabled accept null and return false for it.
     */
    static boolean isAuthorizationInvalidated(TRError er) {
        return er != null && er.getErrorCode() == TRFrameworkError.TRFrameworkErrorAuthorizationInvalidated;
    }

    static boolean isSerialNumberDisabled(TRError er) {
        return er != null && er.getErrorCode() == TRFrameworkError.TRFrameworkErrorSerialNumberDisabled;
    }

    /**
     * Reads the server ErrorCode that serverError's putAll copies into the map. Objects.equals
     * turns a missing entry into false.
     */
    boolean isDeviceExistsAlready() {
        return java.util.Objects.equals("DeviceExistsAlready", this.getAdditionalInfoString("ErrorCode"));
    }

    boolean isFirmwareSetNotFound() {
        return java.util.Objects.equals("FirmwareSetNotFound", this.getAdditionalInfoString("ErrorCode"));
    }

    /**
     * Lets other package code replace the suggestion after construction, including with null.
     */
    void setRecoverySuggestion(String recoverySuggestion) {
        this.recoverySuggestion = recoverySuggestion;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This order defines the read order in the Parcel constructor. The exception travels
        // through Java serialization.
        out.writeInt(errorCode.intVal());
        out.writeSerializable(exception);
        out.writeString(errorMessage);
        out.writeString(recoverySuggestion);
        // Written as a Bundle of strings, which the reading side turns back into a map.
        out.writeBundle(toBundle(additionalInfo));
    }

    /**
     * A null map becomes an empty Bundle, so the Parcel always holds a Bundle. Every key and value
     * is cast to String.
     */
    private static Bundle toBundle(HashMap additionalInfo) {
        Bundle dest = new Bundle();
        if (additionalInfo != null) {
            for (Object key : additionalInfo.keySet()) {
                dest.putString((String) key, (String) additionalInfo.get(key));
            }
        }
        return dest;
    }

    /**
     * Null and empty Bundles both give a null map, matching how getAdditionalInfo reports no info.
     */
    private static HashMap fromBundle(Bundle bundle) {
        if (bundle != null) {
            Set<String> keys = bundle.keySet();
            if (keys.size() > 0) {
                HashMap map = new HashMap<String, String>();
                for (String key : keys) {
                    map.put(key, bundle.getString(key));
                }
                return map;
            }
        }

        return null;
    }

    /**
     * Codes without a case return the empty string, not null, so the constructor leaves a non-null
     * suggestion.
     */
    private static String recoverySuggestionFor(TRFrameworkError errorCode) {
        String recoverySuggestion = "";

        switch (errorCode) {
            case TRFrameworkErrorApiNotInitialized:
                recoverySuggestion = "Call TRFramework setAuthorizationCode to initialize the framework.";
                break;
            case TRFrameworkErrorAlreadyAuthorized:
                recoverySuggestion = "Call TRFramework removeAuthorization to reset the framework.";
                break;
            case TRFrameworkErrorSyncActive:
                recoverySuggestion = "Wait for the current sync to finish.";
                break;
            case TRFrameworkErrorDeviceActive:
                recoverySuggestion = "Wait for the device action to finish.";
                break;
            case TRFrameworkErrorOpenDeviceCardDataNotAccepted:
                recoverySuggestion = "Retry the operation or re-sync credentials.";
                break;
            case TRFrameworkErrorDeviceConnectionFailure:
            case TRFrameworkErrorBTLEDisconnected:
                recoverySuggestion = "Try the device operation again.";
                break;
            case TRFrameworkErrorDeviceCredentialsNotFound:
                recoverySuggestion = "Re-sync credentials.";
                break;
            case TRFrameworkErrorBTLENotSupported:
                recoverySuggestion = "TRFramework will not work on this device.";
                break;
            case TRFrameworkErrorBTLEOff:
                recoverySuggestion = "Turn on Bluetooth and try again.";
                break;
            case TRFrameworkErrorTimeValidationFailed:
                recoverySuggestion = "Re-sync credentials and try again.  Then check broker time and/or credential access window.";
                break;
            case TRFrameworkErrorInvalidParam:
                recoverySuggestion = "Check parameters.";
                break;
            case TRFrameworkErrorAuthorizationInvalidated:
                recoverySuggestion = "Call removeAuthorization, generate a new auth code, and then call setAuthorizationCode.";
                break;
            case TRFrameworkErrorScanningTooFrequently:
                recoverySuggestion = "Scan will continue automatically when OS allows.";
                break;
            case TRFrameworkErrorSerialNumberDisabled:
                recoverySuggestion = "LSN has been disabled.  Re-enable and retry the sync.";
                break;
            case TRFrameworkErrorInitFailureIncorrectPassword:
                recoverySuggestion = "Check user pin code and try again.  If error persists, call [TRFramework resetSharedFramework] and re-authorize.";
                break;
            case TRFrameworkErrorIncorrectPinCode:
                recoverySuggestion = "Check user pin code and try again.";
                break;
            case TRFrameworkErrorIncorrectModuleCode:
                recoverySuggestion = "Check module code and try again.";
                break;
            case TRFrameworkErrorIncorrectAccessCode:
                recoverySuggestion = "Check access code and try again.";
                break;
            case TRFrameworkErrorPrivacyModeEnabled:
                recoverySuggestion = "Lock either has privacy mode enabled, or an out of shift payload was used.";
                break;
            case TRFrameworkErrorBrokerLockout:
                recoverySuggestion = "Wait 15 minutes and try again.";
                break;
            case TRFrameworkErrorBrokerMaintenanceRequired:
                recoverySuggestion = "Check the lock with a DKT to further diagnose the problem.";
                break;
            case TRFrameworkErrorServerTimeout:
                recoverySuggestion = "Check sync timeout interval and/or network connection.";
                break;
            case TRFrameworkErrorRemoteRtcUpdateDownloadFailed:
                recoverySuggestion = "Verify the server supports remote RTC update or check network connection.";
                break;
            case TRFrameworkErrorUndefinedDeviceFailure:
                recoverySuggestion = "Try the operation again. If the problem persists, contact developer support.";
                break;
            case TRFrameworkErrorNetworkApiCallActive:
                recoverySuggestion = "Wait for the current api call to complete and try the operation again.";
                break;
            case TRFrameworkErrorHostCommandNotSupported:
                recoverySuggestion = "Check the firmware of the broker and upgrade if needed.";
                break;
            case TRFrameworkErrorDeviceCommandPending:
                recoverySuggestion = "Wait for the previous command to finish.";
                break;
            case TRFrameworkErrorBadPin:
                recoverySuggestion = "Pending Pin is invalid.";
                break;
            case TRFrameworkErrorLocationServicesDisabled:
                recoverySuggestion = "Turn on location services.";
                break;
            case TRFrameworkErrorAccessHourRestriction:
                recoverySuggestion = "Retry the operation during valid access hours";
                break;
            default:
                break;

        }
        return recoverySuggestion;
    }

    /**
     * A code without its own text gets a generated label; for example, an intVal of 26 becomes
     * "TRFrameworkError-0x1A".
     */
    private static String describeError(TRFrameworkError error) {
        String ret;

        switch (error) {
            case TRFrameworkErrorApiNotInitialized:
                ret = "An API method was used prior to initializing TRFramework with an authorization code.";
                break;
            case TRFrameworkErrorAlreadyAuthorized:
                ret = "Framework already authorized. You must remove authorizations to reset.";
                break;
            case TRFrameworkErrorSyncActive:
                ret = "A sync is already active.";
                break;
            case TRFrameworkErrorDeviceActive:
                ret = "A device operation is already active.";
                break;
            case TRFrameworkErrorOpenDeviceCardDataNotAccepted:
                ret = "Card Data not accepted by lock.";
                break;
            case TRFrameworkErrorDeviceCommunicationFailure:
                ret = "Device communication failure.";
                break;
            case TRFrameworkErrorSyncFailure:
                ret = "Sync failure.";
                break;
            case TRFrameworkErrorDeviceConnectionFailure:
                ret = "Device connection failure.";
                break;
            case TRFrameworkErrorDeviceCredentialsNotFound:
                ret = "Device credentials not found.";
                break;
            case TRFrameworkErrorDiscoveryCancelled:
                ret = "Discovery cancelled.";
                break;
            case TRFrameworkErrorBTLENotSupported:
                ret = "Bluetooth LE Not supported on this device.";
                break;
            case TRFrameworkErrorBTLEOff:
                ret = "Bluetooth is Off.";
                break;
            case TRFrameworkErrorBTLEDisconnected:
                ret = "BTLE Link Disconnected.";
                break;
            case TRFrameworkErrorTimeValidationFailed:
                ret = "Time validation failure.";
                break;
            case TRFrameworkErrorInvalidParam:
                ret = "Invalid Param.";
                break;
            case TRFrameworkErrorAuthorizationInvalidated:
                ret = "Authorization Invalidated.";
                break;
            case TRFrameworkErrorScanningTooFrequently:
                ret = "Scanning Too Frequently";
                break;
            case TRFrameworkErrorSerialNumberDisabled:
                ret = "LSN Disabled.";
                break;
            case TRFrameworkErrorInitFailureIncorrectPassword:
                ret = "Incorrect database password.";
                break;
            case TRFrameworkErrorIncorrectPinCode:
                ret = "Incorrect pin code.";
                break;
            case TRFrameworkErrorIncorrectModuleCode:
                ret = "Incorrect module code";
                break;
            case TRFrameworkErrorIncorrectAccessCode:
                ret = "Incorrect access code";
                break;
            case TRFrameworkErrorPrivacyModeEnabled:
                ret = "Open denied by host lock.";
                break;
            case TRFrameworkErrorBrokerLockout:
                ret = "Broker Lockout.";
                break;
            case TRFrameworkErrorBrokerMaintenanceRequired:
                ret = "Maintenance required.";
                break;
            case TRFrameworkErrorServerTimeout:
                ret = "Server call timed out.";
                break;
            case TRFrameworkErrorRemoteRtcUpdateDownloadFailed:
                ret = "Remote RTC Download Failed.";
                break;
            case TRFrameworkErrorUndefinedDeviceFailure:
                ret = "Undefined Device Error.";
                break;
            case TRFrameworkErrorNetworkApiCallActive:
                ret = "A network api call is already active.";
                break;
            case TRFrameworkErrorHostCommandNotSupported:
                ret = "Host command Pass-Through not supported by broker.";
                break;
            case TRFrameworkErrorUserCancelled:
                ret = "Operation cancelled";
                break;
            case TRFrameworkErrorDeviceCommandPending:
                ret = "Device Command Pending";
                break;
            case TRFrameworkErrorBadPin:
                ret = "Bad Pin";
                break;
            case TRFrameworkErrorLocationServicesDisabled:
                ret = "Location Services Disabled";
                break;
            case TRFrameworkErrorInsufficientDiscoveryPermissions:
                ret = "Insufficient Discovery Permissions";
                break;
            case TRFrameworkErrorUndefined:
                ret = "Undefined Error.";
                break;
            case TRFrameworkErrorLicenseNotFound:
                ret = "License exhausted for the owner";
                break;
            case TRFrameworkErrorTransferNotAllowed:
                ret = "Inventory transfers are not allowed";
                break;
            case TRFrameworkErrorAccessHourRestriction:
                ret = "Access hour restriction";
                break;
            default:
                ret = String.format(Locale.US, "TRFrameworkError-0x%X", error.intVal());
                break;
        }

        return ret;
    }
}
