package com.seltetor.sdk;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.seltetor.managers.DigitalKeys.StartScanningStatus;
import com.seltetor.models.DigitalKeys.DigitalKeyConfirmAccessCodeResponse;
import com.seltetor.models.DigitalKeys.DigitalKeyCreateResponse;
import com.seltetor.models.DigitalKeys.DigitalKeyDeviceRegistration;
import com.seltetor.models.DigitalKeys.DigitalKeyDeviceValidation;
import com.seltetor.models.DigitalKeys.DigitalKeyReconcileResponse;
import com.seltetor.models.DigitalKeys.DigitalKeyRequestAccessResponse;
import com.seltetor.models.DigitalKeys.DigitalKeyReservation;
import com.seltetor.models.DigitalKeys.DigitalKeySendAccessCodeRequest;
import com.seltetor.models.ReservationDetail;
import com.seltetor.utils.Utils;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Client for the digital key endpoints. Every request starts from getInitParams(), and most add
 * the main client name read from the app properties.
 */
public class DigitalKeysAPI extends BaseAPI {

    private static final String DIGITAL_KEYS_SEND_VALIDATION_URL = "/digitalkeysvalidation/sendvalidation";
    private static final String DIGITAL_KEYS_CONFIRM_VALIDATION_URL = "/digitalkeysvalidation/confirmvalidation";
    private static final String DIGITAL_KEYS_EMAIL_VALIDATION_RESERVATION_URL = "/digitalkeysvalidation/emailvalidationreservation";
    private static final String DIGITAL_KEYS_CREATE_URL = "/digitalkeysreservation/checkforkey";
    private static final String DIGITAL_KEYS_REFRESH_URL = "/digitalkeysreservation/refreshkey";
    private static final String DIGITAL_KEYS_SEND_ACCESS_CODE_URL = "/digitalkeysreservationaccess/sendaccesscode";
    private static final String DIGITAL_KEYS_RESERVATION_URL = "/digitalkeysreservation";
    private static final String DIGITAL_KEYS_DELETE_DEVICE_URL = "/digitalkeysreservationaccess/delete";
    private static final String DIGITAL_KEYS_REGISTER_DEVICE_URL = "/digitalkeys/registerdevice";
    private static final String DIGITAL_KEYS_CONFIRM_ACCESS_CODE_URL = "/digitalkeysreservationaccess/confirmaccesscode";
    private static final String DIGITAL_KEYS_LOG_URL = "/digitalkeyslog/logresponse";
    private static final String DIGITAL_KEYS_REQUEST_ACCESS_URL = "/digitalkeysreservationaccess/requestAccess";
    private static final String DIGITAL_KEYS_RECONCILE_URL = "/digitalkeysreservation/reconcilekeys";
    private static final String DIGITAL_KEYS_SAVE_UNLOCK_ATTEMPT_URL = "/digitalkeystracking/saveunlockattempt";
    /**
     * This key is both the property name looked up in Utils.getProperties() and the request key
     * its value is sent under.
     */
    private static final String PARAM_DIGITAL_KEYS_MAIN_CLIENT_NAME = "MainClientName";
    private static final String PARAM_DIGITAL_KEYS_VALIDATION_TYPE = "ValidationType";
    private static final String PARAM_DIGITAL_KEYS_VALIDATION_PERMISSION = "ValidationPermission";
    private static final String PARAM_DIGITAL_KEYS_VALIDATION_CODE = "ValidationCode";
    private static final String PARAM_DEVICE_TOKEN_TO_DELETE = "DeviceTokenToDelete";
    private static final String PARAM_DIGITAL_WALLET_KEY_REFERENCE = "WalletKeyReference";
    private static final String PARAM_DIGITAL_KEYS_ACCESS_CODE = "AccessCode";
    private static final String PARAM_DIGITAL_KEYS_NAME = "Name";
    private static final String PARAM_DIGITAL_KEYS_KEY_DATA = "KeyData";

    public DigitalKeysAPI(Context context) {
        super(context);
    }

    /**
     * Description:
     * Send validation code (3rd-party limited access Digital Keys)
     *
     * @param confirmationNumber    The id of a booked reservation for an associated member
     * @param lastName              3rd-party last name
     * @param validationType        validation type
     * @param permission            validation permission
     * @param sharingCode           members unique sharing code
     * @param sharingReference      members unique sharing reference
     * @param responseCallback		 http response callback
     */
    public void sendDeviceValidation(String confirmationNumber, String lastName, String validationType, int permission,
                                     String sharingCode, String sharingReference, HttpCallback responseCallback) {
        // sharingCode is sent as MemberReference and sharingReference as Email, so the wire keys
        // differ from the parameter names. The same mapping is used in the other calls below.
        Map<String, String> params = getInitParams();
        params.put("ConfirmationNumber", confirmationNumber);
        params.put("LastName", lastName);
        params.put("ValidationType", validationType);
        // The int is sent as its decimal text, so a permission of 2 goes out as "2".
        params.put("ValidationPermission", "" + permission);
        params.put("MemberReference", sharingCode);
        params.put(PARAM_DIGITAL_KEYS_MAIN_CLIENT_NAME, Utils.getProperties().getProperty(PARAM_DIGITAL_KEYS_MAIN_CLIENT_NAME));
        params.put("Email", sharingReference);
        execute(DIGITAL_KEYS_SEND_VALIDATION_URL, 1, params, 1, DigitalKeyDeviceValidation.class, null, responseCallback);
    }

    /**
     * Description:
     * Confirm validation code (this is for 3rd-party limited access Digital Keys)
     *
     * @param confirmationNumber    The id of a booked reservation for an associated member
     * @param validationCode        The unique mobile key validation code
     * @param sharingCode           members unique sharing code
     * @param sharingReference      members unique sharing reference
     * @param responseCallback		 http response callback
     */
    public void confirmDeviceValidation(String confirmationNumber, String validationCode, String sharingCode, String sharingReference, HttpCallback responseCallback) {
        // Uses the same member keys as sendDeviceValidation; the code is sent under
        // ValidationCode.
        Map<String, String> params = getInitParams();
        params.put("ConfirmationNumber", confirmationNumber);
        params.put(PARAM_DIGITAL_KEYS_VALIDATION_CODE, validationCode);
        params.put("MemberReference", sharingCode);
        params.put(PARAM_DIGITAL_KEYS_MAIN_CLIENT_NAME, Utils.getProperties().getProperty(PARAM_DIGITAL_KEYS_MAIN_CLIENT_NAME));
        params.put("Email", sharingReference);
        execute(DIGITAL_KEYS_CONFIRM_VALIDATION_URL, 1, params, 1, DigitalKeyDeviceValidation.class, null, responseCallback);
    }

    /**
     * Description:
     * Validation reservation with email (this is for 3rd-party limited access Digital Keys)
     *
     * @param sharingReference      members unique sharing reference
     * @param sharingCode           members unique sharing code
     * @param responseCallback		 http response callback
     */
    public void validationReservationWithEmail(String sharingReference, String sharingCode, HttpCallback responseCallback) {
        Map<String, String> params = getInitParams();
        // Always sends "0" as the confirmation number. Only the member reference and email come
        // from the caller.
        params.put("ConfirmationNumber", "0");
        params.put("MemberReference", sharingCode);
        params.put(PARAM_DIGITAL_KEYS_MAIN_CLIENT_NAME, Utils.getProperties().getProperty(PARAM_DIGITAL_KEYS_MAIN_CLIENT_NAME));
        params.put("Email", sharingReference);
        // The result is parsed as a single ReservationDetail.
        execute(DIGITAL_KEYS_EMAIL_VALIDATION_RESERVATION_URL, 0, params, 1, ReservationDetail.class, null, responseCallback);
    }

    /**
     * Description:
     * Create a digital key based on the confirmation number.
     *
     * @param confirmationNumber    The id of a booked reservation for an associated member
     * @param sharingCode           members unique sharing code
     * @param sharingReference      members unique sharing reference
     * @param walletKeyReference    wallet key reference
     * @param responseCallback		 http response callback
     */
    public void createDigitalKey(String confirmationNumber, String sharingCode, String sharingReference, String walletKeyReference, HttpCallback responseCallback) {
        Map<String, String> params = getInitParams();
        params.put("ConfirmationNumber", confirmationNumber);
        params.put("MemberReference", sharingCode);
        params.put(PARAM_DIGITAL_KEYS_MAIN_CLIENT_NAME, Utils.getProperties().getProperty(PARAM_DIGITAL_KEYS_MAIN_CLIENT_NAME));
        params.put("Email", sharingReference);
        // Only creation sends the wallet key reference. refreshDigitalKey sends the same keys
        // without it.
        params.put(PARAM_DIGITAL_WALLET_KEY_REFERENCE, walletKeyReference);
        execute(DIGITAL_KEYS_CREATE_URL, 1, params, 1, DigitalKeyCreateResponse.class, null, responseCallback);
    }

    /**
     * Description:
     * Refresh an existing digital key
     *
     * @param confirmationNumber    The id of a booked reservation for an associated member
     * @param sharingCode           members unique sharing code
     * @param sharingReference      members unique sharing reference
     * @param responseCallback 		 http response callback
     */
    public void refreshDigitalKey(String confirmationNumber, String sharingCode, String sharingReference, HttpCallback responseCallback) {
        Map<String, String> params = getInitParams();
        params.put("ConfirmationNumber", confirmationNumber);
        params.put("MemberReference", sharingCode);
        params.put(PARAM_DIGITAL_KEYS_MAIN_CLIENT_NAME, Utils.getProperties().getProperty(PARAM_DIGITAL_KEYS_MAIN_CLIENT_NAME));
        params.put("Email", sharingReference);

        // Refresh parses into the same DigitalKeyCreateResponse type as creation.
        execute(DIGITAL_KEYS_REFRESH_URL, 1, params, 1, DigitalKeyCreateResponse.class, null, responseCallback);
    }

    /**
     * Description:
     * Send an access code to a 3rd-party for limited access Digital Keys
     *
     * @param digitalKeysSendAccessCodeRequest 	The info needed for requesting access.
     * @param responseCallback 					 http response callback
     */
    public void sendAccessCode(DigitalKeySendAccessCodeRequest digitalKeysSendAccessCodeRequest, HttpCallback responseCallback) {
        // The request object must be non-null. Its fields are sent exactly as its getters return
        // them.
        Map<String, String> params = getInitParams();
        params.put("ConfirmationNumber", digitalKeysSendAccessCodeRequest.getConfirmationNumber());
        params.put("LastName", digitalKeysSendAccessCodeRequest.getLastName());
        params.put("ValidationType", digitalKeysSendAccessCodeRequest.getValidationType());
        // ValidationPermission already arrives as a String here, unlike the int taken by
        // sendDeviceValidation.
        params.put("ValidationPermission", digitalKeysSendAccessCodeRequest.getValidationPermission());
        params.put("Email", digitalKeysSendAccessCodeRequest.getEmailAddress());
        params.put("Phone", digitalKeysSendAccessCodeRequest.getPhoneNumber());
        params.put(PARAM_DIGITAL_KEYS_MAIN_CLIENT_NAME, Utils.getProperties().getProperty(PARAM_DIGITAL_KEYS_MAIN_CLIENT_NAME));
        execute(DIGITAL_KEYS_SEND_ACCESS_CODE_URL, 1, params, 1, DigitalKeyDeviceValidation.class, null, responseCallback);
    }

    /**
     * Description:
     * Request devices that have access to a member's digital mobile key for the given reservation.
     *
     * @param confirmationNumber 				 The id of a booked reservation for an associated member
     * @param responseCallback					 http response callback
     */
    public void getDevicesForReservation(String confirmationNumber, HttpCallback responseCallback) {
        Map<String, String> params = getInitParams();
        params.put("ConfirmationNumber", confirmationNumber);
        params.put(PARAM_DIGITAL_KEYS_MAIN_CLIENT_NAME, Utils.getProperties().getProperty(PARAM_DIGITAL_KEYS_MAIN_CLIENT_NAME));
        // The anonymous TypeToken subclass keeps the List<DigitalKeyReservation> element type,
        // which List.class would lose to erasure. It is passed as the list type with a null target
        // class.
        Type digitalKeyReservationType = new TypeToken<List<DigitalKeyReservation>>() {
        }.getType();
        execute(DIGITAL_KEYS_RESERVATION_URL, 0, params, 0, null, digitalKeyReservationType, responseCallback);
    }

    /**
     * Description:
     * Delete devices that have access to a member's digital mobile key for the given reservation.
     *
     * @param confirmationNumber    The id of a booked reservation for an associated member
     * @param deviceTokenToDelete   The uniquely identified device to be removed from the device list
     * @param responseCallback 					 http response callback
     */
    public void deleteDeviceForReservation(String confirmationNumber, String deviceTokenToDelete, HttpCallback responseCallback) {
        Map<String, String> params = getInitParams();
        params.put("ConfirmationNumber", confirmationNumber);
        params.put(PARAM_DEVICE_TOKEN_TO_DELETE, deviceTokenToDelete);
        params.put(PARAM_DIGITAL_KEYS_MAIN_CLIENT_NAME, Utils.getProperties().getProperty(PARAM_DIGITAL_KEYS_MAIN_CLIENT_NAME));
        execute(DIGITAL_KEYS_DELETE_DEVICE_URL, 0, params, 1, null, null, responseCallback);
    }

    /**
     * Description:
     * Register a device with the servers.
     *
     * @param responseCallback 					 http response callback
     */
    public void registerDevice(HttpCallback responseCallback) {
        // Registration sends only the base parameters from getInitParams().
        execute(DIGITAL_KEYS_REGISTER_DEVICE_URL, 1, getInitParams(), 1, DigitalKeyDeviceRegistration.class, null, responseCallback);
    }

    /**
     * Description:
     * Confirm an access code for an associated member
     *
     * @param accessCode 						 The code sent to the member
     * @param sharingCode 						 members unique sharing code
     * @param responseCallback 					 http response callback
     */
    public void confirmAccessCode(String accessCode, String sharingCode, HttpCallback responseCallback) {
        Map<String, String> params = getInitParams();
        params.put(PARAM_DIGITAL_KEYS_ACCESS_CODE, accessCode);
        params.put("MemberReference", sharingCode);
        params.put(PARAM_DIGITAL_KEYS_MAIN_CLIENT_NAME, Utils.getProperties().getProperty(PARAM_DIGITAL_KEYS_MAIN_CLIENT_NAME));

        execute(DIGITAL_KEYS_CONFIRM_ACCESS_CODE_URL, 1, params, 1, DigitalKeyConfirmAccessCodeResponse.class, null, responseCallback);
    }

    /**
     * Description:
     * Send a message to the server to be logged with the device time.
     *
     * @param response 					 	message to log
     * @param methodOrStep 					Label for the message
     * @param timeSeconds 					time in seconds
     * @param responseCallback 			 	http response callback
     */
    public void logDigitalKeyData(String response, String methodOrStep, long timeSeconds, HttpCallback responseCallback) {
        // Uses a 12-hour clock with an AM/PM marker. Locale.US keeps the marker and digits in one
        // fixed form whatever the device locale is.
        String dateFormat = "MM/dd/yyyy hh:mm:ss a";
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.US);
        // Formatted in the device's default time zone, and the text carries no offset.
        String currentDateTimeString = sdf.format(new Date());
        Map<String, String> params = getInitParams();
        params.put("Response", response);
        params.put("MethodName", methodOrStep);
        // timeSeconds is sent as plain decimal text.
        params.put("TimeSeconds", Long.toString(timeSeconds));
        params.put("DeviceTime", currentDateTimeString);
        execute(DIGITAL_KEYS_LOG_URL, 1, params, 1, null, null, responseCallback);
    }

    /**
     * Description:
     * Request access for a 3rd party to Digital Keys
     *
     * @param name              third party to request access for
     * @param confirmationNumber    The id of a booked reservation for an associated member
     * @param responseCallback 		 http response callback
     */
    public void requestDigitalKeyAccess(String name, String confirmationNumber, HttpCallback responseCallback) {
        // Only the confirmation number and name are added here. Unlike most calls in this class,
        // no main client name is sent.
        Map<String, String> params = getInitParams();
        params.put("ConfirmationNumber", confirmationNumber);
        params.put(PARAM_DIGITAL_KEYS_NAME, name);
        execute(DIGITAL_KEYS_REQUEST_ACCESS_URL, 0, params, 1, DigitalKeyRequestAccessResponse.class, null, responseCallback);
    }

    /**
     * Description:
     * Reconcile existing keys with the server
     *
     * @param confirmationNumber    The id of a booked reservation for an associated member
     * @param sharingReference      members unique sharing reference
     * @param keyData               key data to reconcile
     * @param sharingCode           members unique sharing code
     * @param responseCallback     http response callback
     */
    public void reconcileDigitalKeys(String confirmationNumber, String sharingReference, String keyData, String sharingCode, HttpCallback responseCallback) {
        // A null sharing code or reference is sent as an empty string. confirmationNumber and
        // keyData are passed through unchanged.
        if (sharingCode == null) {
            sharingCode = "";
        }
        if (sharingReference == null) {
            sharingReference = "";
        }
        Map<String, String> params = getInitParams();
        params.put("ConfirmationNumber", confirmationNumber);
        params.put("MemberReference", sharingCode);
        params.put(PARAM_DIGITAL_KEYS_MAIN_CLIENT_NAME, Utils.getProperties().getProperty(PARAM_DIGITAL_KEYS_MAIN_CLIENT_NAME));
        params.put("Email", sharingReference);
        params.put(PARAM_DIGITAL_KEYS_KEY_DATA, keyData);
        execute(DIGITAL_KEYS_RECONCILE_URL, 1, params, 1, DigitalKeyReconcileResponse.class, null, responseCallback);
    }

    /**
     * Description:
     * Save unlock attempt.
     *
     * @param status             scanning status of the unlock attempt
     * @param unlockTimeSeconds  Unlock attempt time
     * @param responseCallback  http response callback
     */
    public void saveUnlockAttempt(StartScanningStatus status, long unlockTimeSeconds, HttpCallback responseCallback) {
        Map<String, String> params = getInitParams();
        // status must be non-null. The unlock flag goes out as "true" or "false".
        params.put("Success", String.valueOf(status.isDidUnlock()));
        params.put("UnlockTimeSeconds", String.valueOf(unlockTimeSeconds));
        params.put("DoorName", status.getDoorName());
        params.put("UnlockFailureReason", status.getUnlockFailureReason());

        execute(DIGITAL_KEYS_SAVE_UNLOCK_ATTEMPT_URL, 1, params, 1, null, null, responseCallback);
    }
}
