package com.telmerex.mobile.sdk.requests;

import com.telmerex.mobile.sdk.backend.BackendClient;
import com.telmerex.mobile.sdk.api.ApiException2;
import com.telmerex.mobile.sdk.json.HttpResult;
import com.telmerex.mobile.sdk.json.JsonUtils;
import com.telmerex.mobile.sdk.model.ResultCode;
import com.telmerex.mobile.sdk.model2.SdkException2;
import com.telmerex.mobile.sdk.model2.SdkStatus2;
import com.telmerex.mobile.sdk.model2.StatusDetail;

import org.json.JSONObject;

/**
 * common base class for classes handling backend requests in the SDK. This abstract base class
 * checks the backend responses and can report errors back to the backend.
 */

public abstract class RequestHandler {

    /**
     * The client used both for sending requests and for reporting errors.
     */
    final BackendClient listener;

    /**
     * constructor
     * @param listener the BackendClient handling actual transfer
     */
    public RequestHandler(BackendClient listener){
        this.listener = listener;
    }

    /**
     * informs the backend over an error during last eventhandling. Doesn't have any effect to the
     * current chain of events anyway.
     * @param instanceId the MobileAppInstanceId as String
     * @param correlationId the correlationId as String
     * @param ex the Exception to be reported
     */
    protected void reportError(final String instanceId, final String correlationId,
                               final ApiException2 ex){
        // Any exception while reporting is swallowed, so reporting never changes the caller's
        // flow.
        SdkStatus2 status = ex.getStatus();
        try {
            listener.reportLastOperation(instanceId, correlationId,
                    StatusDetail.toJson(status.getReason()));
        } catch (Exception e) {
            // failures while reporting are ignored
        }
    }

    /**
     * Handles the most common parts of the status response from the backend
     * @param result the backend result
     * @return returns a JSONObject with the return data
     * @throws ApiException2 if the result has no value or carries a non-recoverable status
     */
    protected JSONObject extractResponse(final HttpResult result) throws ApiException2 {
        SdkStatus2 status;
        // With no value there are three cases. An SdkException2 keeps its own status; any other
        // error becomes BACKEND_ERROR; no error at all gives BACKEND_ERROR with GENERAL_ERROR and
        // empty text.
        if (!result.hasValue()){
            if (result.getError() != null) {
                Exception e = result.getError();
                if (e instanceof SdkException2){
                    status = ((SdkException2) e).getStatus();
                } else {
                    status = JsonUtils.statusFromError(SdkStatus2.StatusCode.BACKEND_ERROR, result.getError());
                }

            } else {
                status = new SdkStatus2(SdkStatus2.StatusCode.BACKEND_ERROR,
                        new StatusDetail(ResultCode.GENERAL_ERROR.getCode(),""));
            }
            // status is an error, can't be recovered during event handling.
            throw new ApiException2(status);
        } else {
            // The value must be a JSONObject. Another type throws ClassCastException, which is not
            // an ApiException2.
            JSONObject json = (JSONObject)result.getValue();
            StatusDetail status_detail = JsonUtils.statusFromJson(json);
            // A status the SDK cannot recover from becomes BACKEND_REMOTE_ERROR. The handlers
            // report only CORE_ERROR, so this is never reported back.
            if (!JsonUtils.isRecoverable(status_detail)) {
                status = new SdkStatus2(SdkStatus2.StatusCode.BACKEND_REMOTE_ERROR, status_detail);
                // status describes an error that cannot be fixed by the SDK - rethrow as exception
                throw new ApiException2(status);
            } else {
                return json;
            }
        }
    }

}
