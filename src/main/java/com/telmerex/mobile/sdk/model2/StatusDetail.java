/*
 * Holds a numeric result code and a description, with JSON conversion under the keys "code" and
 * "description".
 */
package com.telmerex.mobile.sdk.model2;

import org.json.JSONException;
import org.json.JSONObject;

public final class StatusDetail {
    private int code;
    private String description;

    /**
     * The default detail means success, code 0 and description OK, as used by the no-argument
     * SdkStatus2.
     */
    public StatusDetail() {
        this.code = 0;
        this.description = "OK";
    }

    public int getCode() {
        return this.code;
    }

    public String getDescription() {
        return this.description;
    }

    @Override
    public String toString() {
        return "code: " + this.code + ", description: " + this.description;
    }

    public static JSONObject toJson(StatusDetail statusDetail) throws JSONException {
        JSONObject status = new JSONObject();
        status.put("code", statusDetail.code);
        status.put("description", statusDetail.description);
        return status;
    }

    public StatusDetail(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public StatusDetail (JSONObject jsonObject) throws JSONException {
        // Both keys are required: a missing key, or a code that cannot be read as a number, throws
        // JSONException.
        this.code = jsonObject.getInt("code");
        this.description = jsonObject.getString("description");
    }
}
