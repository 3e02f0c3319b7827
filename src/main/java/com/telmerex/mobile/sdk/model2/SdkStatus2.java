/*
 * Pairs a coarse StatusCode with a StatusDetail that carries the numeric result code and a
 * description.
 */
package com.telmerex.mobile.sdk.model2;

public final class SdkStatus2 {
    private StatusCode code;
    private StatusDetail reason;

    /**
     * The no-argument form means success: code OK with a detail of code 0 and description OK.
     */
    public SdkStatus2() {
        this.code = StatusCode.OK;
        this.reason = new StatusDetail();
    }

    public StatusCode getCode() {
        return this.code;
    }

    public StatusDetail getReason() {
        return this.reason;
    }

    public boolean isOk() {
        // Only the code decides; the detail code in the reason is not checked.
        return this.code == StatusCode.OK;
    }

    @Override
    public String toString() {
        return "Sdk Status (code: " + this.code + ", reason: " + this.reason + ")";
    }

    public SdkStatus2 (StatusCode code, StatusDetail reason) {
        this.code = code;
        this.reason = reason;
    }

    public enum StatusCode {
        OK(0),
        GENERAL_ERROR(1),
        CORE_ERROR(20),
        BACKEND_ERROR(30),
        BACKEND_REMOTE_ERROR(31),
        BACKEND_HTTP_ERROR(32),
        PLUGIN_ERROR(60);

        private int code;

        StatusCode(int code) {
            this.code = code;
        }
    }
}
