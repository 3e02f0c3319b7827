/*
 * Sends the messages queued in a Journal to the backend and flushes the journal once the reply is
 * accepted. buildRequest closes the journal and drains its queue into the lcMessages array.
 * onEvent flushes only after the response extracts without error, then notifies the listener. A
 * failure in any journal step surfaces as ApiException2, and the stored app instance id is reused
 * when reporting core errors.
 */
package com.telmerex.mobile.sdk.requests;

import com.telmerex.mobile.sdk.backend.BackendClient;
import com.telmerex.mobile.sdk.callback.PluginEventListener;
import com.telmerex.mobile.sdk.api.ApiException2;
import com.telmerex.mobile.sdk.json.HttpResult;
import com.telmerex.mobile.sdk.json.JsonUtils;
import com.telmerex.mobile.sdk.callback2.LcMessageListener;
import com.telmerex.mobile.sdk.model2.SdkStatus2;
import com.telmerex.mobile.sdk.model2.SdkStatusException;
import com.telmerex.mobile.sdk.sync.Journal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LcMessagesRequest extends RequestHandler implements PluginEventListener {

    private final LcMessageListener listener;
    private String appInstanceId;
    private final Journal messages;

    private void flush() throws ApiException2 {
        try {
            messages.flush();
        } catch (SdkStatusException e) {
            throw JsonUtils.wrapAsBackendError(e);
        }
    }

    public LcMessagesRequest(BackendClient backendClient, LcMessageListener listener, Journal messages) {
        super(backendClient);
        this.listener = listener;
        this.messages = messages;
    }

    public JSONObject buildRequest(String appInstanceId) throws ApiException2 {
        this.appInstanceId = appInstanceId;
        // Closing runs before draining, and a failure in either step stops buildRequest with a
        // wrapped backend error before any request object exists.
        prepareMessages();
        JSONArray lcMessages = getLcMessages();
        JSONObject request = new JSONObject();
        try {
            request.put("mobileAppInstanceId", this.appInstanceId);
            request.put("lcMessages", lcMessages);
        } catch (JSONException e) {
            throw JsonUtils.wrapAsBackendError(e);
        }
        return request;
    }

    @Override
    public void onEvent(HttpResult response) {
        SdkStatus2 sdkStatus = new SdkStatus2();
        try {
            extractResponse(response);
            try {
                // flush() rethrows journal failures as ApiException2, but the surrounding catch
                // rewraps them as CORE_ERROR, so a flush failure is reported to the backend and
                // the success callback is skipped.
                flush();

                if (this.listener != null) {
                    this.listener.onReaderEvent(sdkStatus);
                }
            } catch (Exception e) {
                throw new ApiException2(JsonUtils.statusFromError(SdkStatus2.StatusCode.CORE_ERROR, e));
            }
        } catch (ApiException2 e) {
            // Core errors are reported before the listener is notified
            if (e.getStatus().getCode() == SdkStatus2.StatusCode.CORE_ERROR) {
                reportError(appInstanceId, response.getCorrelationId(), e);
            }

            if (this.listener != null) {
                this.listener.onReaderEvent(e.getStatus());
            }
        }
    }

    private JSONArray getLcMessages() throws ApiException2 {
        try {
            // Returns the queue contents as a JSONArray; a SdkStatusException here surfaces as a
            // wrapped backend error.
            return messages.drainQueue();
        } catch (SdkStatusException ex) {
            throw JsonUtils.wrapAsBackendError(ex);
        }
    }

    private void prepareMessages() throws ApiException2 {
        try {
            messages.close();
        } catch (SdkStatusException ex) {
            throw JsonUtils.wrapAsBackendError(ex);
        }
    }

}
