package com.telmerex.mobile.sdk.json;

import com.telmerex.mobile.sdk.api.ApiException2;
import com.telmerex.mobile.sdk.model.ResultCode;
import com.telmerex.mobile.sdk.model2.SdkException2;
import com.telmerex.mobile.sdk.model2.SdkStatus2;
import com.telmerex.mobile.sdk.model2.StatusDetail;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility routines for JSON manipulation.
 */
public abstract class JsonUtils {

    /**
     * Returns the input string with the first letter capitalized.
     *
     * @param toCapitalize Input string.
     * @return Input string with first letter capitalized.
     */
    public static String capitalize(String toCapitalize) {
        if (toCapitalize == null || toCapitalize.length() == 0) {
            return toCapitalize;
        }
        // Locale.ENGLISH keeps the result independent of the device locale, e.g. "status" becomes
        // "Status" even under a Turkish locale. Only the first char changes.
        return toCapitalize.substring(0, 1).toUpperCase(Locale.ENGLISH) +
                toCapitalize.substring(1);
    }

    /**
     * Malformed JSON yields an empty object instead of an exception, so callers cannot tell an
     * empty document from an invalid one.
     */
    public static JSONObject parseJsonOrEmpty(String jsonString) {
        try {
            return new JSONObject(jsonString);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * Converts a throwable to the corresponding SDK status and returns the result.
     *
     * @param code          SDK status code
     * @param throwable     Throwable
     * @return SDK status with status code from {@code code} and detailed status from {@code throwable}.
     */
    public static SdkStatus2 statusFromError(SdkStatus2.StatusCode code, Throwable throwable) {
        // Compute the status detail given the throwable.
        final StatusDetail detail;
        // A backend exception already carries a detail, so its own message is not used here. The
        // throwable must not be null, since getClass is called otherwise.
        if (throwable instanceof ApiException2) {
            // Use the status detail from a backend exception.
            final ApiException2 apiException = (ApiException2) throwable;
            detail = apiException.getStatus().getReason();
        } else {
            // Identify the detail code by inspecting the class name.
            final String className = throwable.getClass().getName();
            // The SSL and timeout checks must stay before the plain "net" check, which would also
            // match them. Matching ignores case, e.g. javax.net.ssl.SSLHandshakeException gives
            // HTTP_SSL_PROBLEM and java.net.SocketTimeoutException gives HTTP_TIMEOUT.
            if (className.matches("(?i).*net.*ssl.*")) {
                detail = new StatusDetail(ResultCode.HTTP_SSL_PROBLEM.getCode(), throwable.getLocalizedMessage());
            } else if (className.matches("(?i).*net.*timeout.*")) {
                detail = new StatusDetail(ResultCode.HTTP_TIMEOUT.getCode(), throwable.getLocalizedMessage());
            } else if (className.matches("(?i).*net.*")) {
                detail = new StatusDetail(ResultCode.HTTP_NETWORK_PROBLEM.getCode(), throwable.getLocalizedMessage());
            } else {
                detail = new StatusDetail(ResultCode.GENERAL_ERROR.getCode(), throwable.getLocalizedMessage());
            }
        }
        // Combine the detail with the code.
        return new SdkStatus2(code, detail);
    }

    /**
     * Builds {name: jsonObject}. A null or empty name is rejected with a JSONException.
     */
    public static JSONObject wrapUnderName(String name, JSONObject jsonObject) throws JSONException {
        if (name == null || name.length() == 0) {
            throw new JSONException("Name must not be empty or null");
        }
        final JSONObject wrapper = new JSONObject();
        wrapper.put(name, jsonObject);
        return wrapper;
    }

    /**
     * Throws JSONException when the key is absent or its value is not an object.
     */
    public static JSONObject getNestedObject(String name, JSONObject jsonObject) throws JSONException {
        if (name == null || name.length() == 0) {
            throw new JSONException("Name must not be empty or null");
        }
        return jsonObject.getJSONObject(name);
    }

    /**
     * A missing "status" object, or one lacking "code" or "description", maps to INVALID_RESPONSE
     * instead of throwing.
     */
    public static StatusDetail statusFromJson(JSONObject response) {
        try {
            final JSONObject status = response.getJSONObject("status");
            return new StatusDetail(status);
        } catch (JSONException ex) {
            return new StatusDetail(ResultCode.INVALID_RESPONSE.getCode(), "Invalid response (missing status)");
        }
    }

    /**
     * Creates a new ApiException2 with status BACKEND_ERROR and detail from {@code resultCode} and {@code message}.
     *
     * @param resultCode {@link ResultCode}
     * @param message    message for detail description.
     * @return {@link ApiException2}
     */
    public static ApiException2 newBackendError(ResultCode resultCode, String message) {
        return new ApiException2(new SdkStatus2(SdkStatus2.StatusCode.BACKEND_ERROR, new StatusDetail(resultCode.getCode(), message)));
    }

    /**
     * @param sdkException SDK exception to wrap
     * @return ApiException2 carrying the status of the given SDK exception.
     */
    public static ApiException2 wrapSdkException(SdkException2 sdkException) {
        // The status is taken from the SDK exception, which also stays attached as the cause.
        return new ApiException2(sdkException.getStatus(), sdkException);
    }

    /**
     * @param exception exception to wrap by {@link ApiException2}
     * @return ApiException wrapping the given Throwable.
     */
    public static ApiException2 wrapAsBackendError(Throwable exception) {
        // The code is always GENERAL_ERROR, and the wrapped exception's message becomes the
        // description.
        return new ApiException2(
                new SdkStatus2(
                        SdkStatus2.StatusCode.BACKEND_ERROR,
                        new StatusDetail(ResultCode.GENERAL_ERROR.getCode(), exception.getLocalizedMessage())), exception);
    }

    /** Returns true if the detail code is below 30000. */
    public static boolean isRecoverable(StatusDetail statusDetail) {
        // E.g. code 29999 gives 1 > 0, so true; code 30000 gives 0, so false.
        return 30000 - statusDetail.getCode() > 0;
    }
}
