package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * Contains the required fields needed to form a proper authentication payload for the firmware.
 *
 * Use creation methods {@link #userPin(String)}, {@link #userPin(String, String)}, {@link #moduleCode(String)}
 * to create an instance of this object.
 */
public class DKOperationAuthentication implements Parcelable {
    private final String code;
    private final String accessCode;
    // 0 = user pin, 2 = module code
    int codeType;

    /**
     * codeType is not checked here. Values other than 0 and 2, such as -1 from fromJson, are
     * rejected only by validate().
     */
    DKOperationAuthentication(String code, String accesscode, int codeType) {
        this.code = code;
        this.accessCode = accesscode;
        this.codeType = codeType;
    }

    /**
     * Creates a new instance of DKOperationAuthentication using the module code field for authentication.
     */
    public static DKOperationAuthentication moduleCode(String code) {

        // A module code never carries an access code, which validate() enforces.
        return new DKOperationAuthentication(code, null, 2);
    }

    /**
     * See {@link #userPin(String, String)}.
     */
    public static DKOperationAuthentication userPin(String code) {
        return userPin(code, null);
    }

    /**
     * Creates a new instance of DKOperationAuthentication using the user pin field for authentication.
     *
     * @param code  The user code used in the authentication payload. Must not be longer than 12 digits.
     * @param accessCode The access code used in the authentication payload. If null, access code is not checked.
     *                   If provided must be exactly 7 digits. This is enforced by validation when an operation is called.
     * @return an new instance
     */

    public static DKOperationAuthentication userPin(String code, String accessCode) {
        return new DKOperationAuthentication(code, accessCode, 0);
    }

    /**
     * validate() and DKOperationRequest.validateCapabilities use this same test, so both decide
     * presence of an access code alike.
     */
    boolean hasAccessCode() {
        return ArgumentValidator.isNotEmpty(accessCode);
    }

    boolean isModuleCode() {
        return codeType == 2;
    }

    boolean isUserPin() {
        return codeType == 0;
    }

    /**
     * Returns the first failing check, or null when valid. Lengths count characters, not digits:
     * 12 characters pass and 13 fail.
     */
    TRError validate() {
        if (ArgumentValidator.isNullOrEmpty(code)) {
            return TRError.invalidParam("authenticationCode", "Authentication code must not be null.");
        }

        if (code.length() > 12) {
            return TRError.invalidParam("authenticationCode",
                    "Authentication code must less than twelve digits.");
        }

        // Access code may be null, but if it isn't it must be exactly 7 digits.
        if (ArgumentValidator.isNotEmpty(accessCode) && accessCode.length() != 7) {
            return TRError.invalidParam("accessCode", "Access code must be exactly 7 digits");
        }

        // Guards against objects rebuilt from JSON, where a missing codeType becomes -1.
        if (codeType != 0 && codeType != 2) {
            return TRError.invalidParam("authenticationCode", "Invalid code type.");
        }

        if (isModuleCode() && ArgumentValidator.isNotEmpty(accessCode)) {
            return TRError.invalidParam("accessCode",
                    "Access code is only supported with user pin authentication.");
        }

        return null;
    }

    /**
     * Returns the optional 7 digit password.
     *
     * @see DKOperationAuthentication#userPin(String, String)
     */
    public String getAccessCode() {
        return accessCode;
    }

    /**
     * Returns the main authentication code, which is the pin or module code.
     *
     * @see DKOperationAuthentication#userPin(String)
     */
    public String getCode() {
        return code;
    }

    @Override
    public String toString() {
        return this.type() + ": " + code + ", AccessCode: " + accessCode;
    }

    /**
     * @return the type of authentication as a human readable string
     */
    public String type() {
        if (codeType == 0) {
            return "Pin Code";
        } else if (codeType == 2) {
            return "Module Code";
        }

        return "Unknown";
    }

    //region Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        jsonSerializer.writeToParcel(this, dest, flags);
    }

    /**
     * The keys written here must match those read in fromJson, since parcels carry this JSON form.
     */
    static final JsonSerializer jsonSerializer = new JsonSerializer<DKOperationAuthentication>() {

        @Override
        JSONObject toJson(DKOperationAuthentication obj) {
            JSONObject json = new JSONObject();
            JsonUtil.put(json, "code", obj.code);
            JsonUtil.put(json, "accessCode", obj.accessCode);
            JsonUtil.put(json, "codeType", obj.codeType);
            return json;
        }

        @Override
        DKOperationAuthentication fromJson(JSONObject json) {

            String code = JsonUtil.readString(json, "code");
            // A missing codeType becomes -1, which validate() rejects and type() reports as
            // "Unknown".
            int codeType = JsonUtil.optInt(json, "codeType", -1);
            String accessCode = JsonUtil.optString(json, "accessCode", (String) null);


            return new DKOperationAuthentication(code, accessCode, codeType);
        }
    };

    /**
     * Parcel contents are the JSON form written by jsonSerializer, so both directions must use it.
     */
    public static final Parcelable.Creator<DKOperationAuthentication> CREATOR
            = new Parcelable.Creator<DKOperationAuthentication>() {
        public DKOperationAuthentication createFromParcel(Parcel in) {
            return (DKOperationAuthentication) jsonSerializer.readFromParcel(in);
        }

        public DKOperationAuthentication[] newArray(int size) {
            return new DKOperationAuthentication[size];
        }
    };
    //endregion
}
