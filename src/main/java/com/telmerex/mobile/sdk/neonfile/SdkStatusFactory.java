package com.telmerex.mobile.sdk.neonfile;

import com.telmerex.mobile.sdk.api.types.SdkError;
import com.telmerex.mobile.sdk.api.types.SdkErrorReason;
import com.telmerex.mobile.sdk.api.types.SdkStatus;
import com.telmerex.mobile.sdk.core.ErrorCode;
import com.telmerex.mobile.sdk.model2.SdkException2;
import com.telmerex.mobile.sdk.model2.SdkStatus2;
import com.telmerex.mobile.sdk.model2.StatusDetail;

/**
 * Converts the internal {@link SdkStatus2} into the public {@link SdkStatus}.
 */
public final class SdkStatusFactory {

    private SdkStatusFactory() {
    }

    public static SdkStatus create(SdkError error, SdkStatus2 status) {
        return new Status(error, status);
    }

    public static SdkStatus create(SdkError error, Exception e) {
        if (e instanceof SdkException2) {
            return create(error, ((SdkException2) e).getStatus());
        }
        String message = e == null ? "General Error." : String.valueOf(e.getMessage());
        return create(error, new SdkStatus2(SdkStatus2.StatusCode.GENERAL_ERROR,
                new StatusDetail(ErrorCode.GENERAL_ERROR.getCode(), message)));
    }

    private static SdkErrorReason.SdkError toReasonError(SdkStatus2 status) {
        if (status.isOk()) {
            return SdkErrorReason.SdkError.OK;
        }
        if (status.getCode() == SdkStatus2.StatusCode.PLUGIN_ERROR
                && status.getReason().getCode() == com.telmerex.mobile.sdk.config.ErrorCode.INTERFACE_OVERLOAD.getCode()) {
            return SdkErrorReason.SdkError.RF_INTERFACE_OVERLOAD;
        }
        if (status.getCode() != SdkStatus2.StatusCode.CORE_ERROR) {
            return SdkErrorReason.SdkError.GENERAL_ERROR;
        }
        switch (ErrorCode.fromCode(status.getReason().getCode())) {
            case WRONG_PARAMETER:
                return SdkErrorReason.SdkError.WRONG_PARAMETER;
            case NOT_STARTED:
                return SdkErrorReason.SdkError.NOT_STARTED;
            case WRONG_FILE_STATE:
                return SdkErrorReason.SdkError.NEON_FILE_IN_WRONG_STATE;
            case FILE_NOT_FOUND:
                return SdkErrorReason.SdkError.NEON_FILE_NOT_FOUND;
            case READER_FOUND_REPORT_INVALID:
                return SdkErrorReason.SdkError.READER_FOUND_REPORT_INVALID;
            case SDK_NOT_REGISTERED:
                return SdkErrorReason.SdkError.SDK_NOT_REGISTERED;
            case INTERFACE_NOT_REGISTERED:
                return SdkErrorReason.SdkError.RF_INTERFACE_NOT_REGISTERED;
            case INTERFACE_NOT_ACTIVE:
                return SdkErrorReason.SdkError.RF_INTERFACE_NOT_ACTIVE;
            case INTERFACE_NOT_HW_ENABLED:
                return SdkErrorReason.SdkError.RF_INTERFACE_NOT_HW_ENABLED;
            case LC_MESSAGE_TO_BACKEND_QUEUE_FULL:
                return SdkErrorReason.SdkError.LC_MESSAGE_QUEUE_FOR_BACKEND_FULL;
            case DEVICE_STORAGE_FULL:
                return SdkErrorReason.SdkError.DEVICE_STORAGE_FULL;
            default:
                return SdkErrorReason.SdkError.GENERAL_ERROR;
        }
    }

    private static SdkErrorReason.Type toReasonType(SdkStatus2 status) {
        switch (status.getCode()) {
            case OK:
                return SdkErrorReason.Type.OK;
            case BACKEND_REMOTE_ERROR:
                return SdkErrorReason.Type.BACKEND_ERROR;
            case BACKEND_HTTP_ERROR:
                return SdkErrorReason.Type.HTTP_ERROR;
            default:
                return SdkErrorReason.Type.SDK_ERROR;
        }
    }

    private static final class Status implements SdkStatus, SdkErrorReason {
        private final com.telmerex.mobile.sdk.api.types.SdkError error;
        private final SdkStatus2 status;

        Status(com.telmerex.mobile.sdk.api.types.SdkError error, SdkStatus2 status) {
            this.error = error;
            this.status = status;
        }

        @Override
        public boolean isSuccess() {
            return error == com.telmerex.mobile.sdk.api.types.SdkError.OK;
        }

        @Override
        public com.telmerex.mobile.sdk.api.types.SdkError getError() {
            return error;
        }

        @Override
        public SdkErrorReason getReason() {
            return this;
        }

        @Override
        public SdkErrorReason.SdkError getSdkErrorCode() {
            return toReasonError(status);
        }

        @Override
        public SdkErrorReason.Type getReasonType() {
            return toReasonType(status);
        }

        @Override
        public int getErrorCode() {
            return status.getReason().getCode();
        }

        @Override
        public String getErrorDescription() {
            return status.getReason().getDescription();
        }

        @Override
        public String toString() {
            return "SdkStatus(" + error + ", " + status + ")";
        }
    }
}
