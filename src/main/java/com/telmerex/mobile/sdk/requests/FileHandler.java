package com.telmerex.mobile.sdk.requests;

import com.telmerex.mobile.sdk.callback2.FileCallback;
import com.telmerex.mobile.sdk.backend.BackendClient;
import com.telmerex.mobile.sdk.api.ApiException2;
import com.telmerex.mobile.sdk.callback.PluginEventListener;
import com.telmerex.mobile.sdk.json.HttpResult;
import com.telmerex.mobile.sdk.json.JsonUtils;
import com.telmerex.mobile.sdk.model.FileDefinitionIdentifier;
import com.telmerex.mobile.sdk.model.NameValuePair;
import com.telmerex.mobile.sdk.model2.SdkStatus2;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class builds file requests and handles the backend replies to them.
 */
public class FileHandler extends RequestHandler implements PluginEventListener {
    private final FileCallback listener4;
    /**
     * Filled by buildFileRequest. onEvent uses it as the id for reportError.
     */
    private String instanceId;

    /**
     * Constructor
     *
     * @param listener the BackendClient to send the requests to
     * @param listener4   the callback where onEvent will return to
     */
    public FileHandler(final BackendClient listener, final FileCallback listener4) {
        super(listener);
        this.listener4 = listener4;
    }


    /**
     * Builds file request for sending to backend
     *
     * @return returns the JSONObject containing request data
     * @throws ApiException2 if the data cannot be put into the JSON object
     */
    public JSONObject buildFileRequest(final String mobileAppInstanceId
        , final FileDefinitionIdentifier fileDefinitionIdentifier
        , final List parameters
        ) throws ApiException2 {

        this.instanceId = mobileAppInstanceId;
        JSONObject data = new JSONObject();
        try {
            data.put("mobileAppInstanceId", instanceId);
            data.put("fileDefinitionIdentifier", FileDefinitionIdentifier.toJson(fileDefinitionIdentifier));
            if (parameters != null) {
                // An empty or null list leaves "parameters" out of the request.
                if (parameters.size() > 0) { // optional
                    JSONArray parameters_data = new JSONArray();
                    for (Object parameter : parameters){
                        // Every element must be a NameValuePair. Any other type throws
                        // ClassCastException, which the JSONException catch does not handle.
                        parameters_data.put( ((NameValuePair)parameter).toJson() );
                    }
                    data.put("parameters", parameters_data);
                }
            }
        } catch (JSONException e) {
            // Only JSON failures are converted into an ApiException2 here.
            throw JsonUtils.wrapAsBackendError(e);
        }
        return data;
    }


    /**
     * Handles the backend reply
     *
     * @param result the backend result
     */
    @Override
    public void onEvent(HttpResult result) {
        SdkStatus2 status = new SdkStatus2();
        try {
            extractResponse(result);
            try {
                // If onInfo throws, the exception becomes CORE_ERROR, and onInfo is called a
                // second time with that error status.
                if (listener4 != null) listener4.onInfo(status);
                // everything is fine

            } catch (Exception ex) {
                // failures in the callback are reported as core errors
                throw new ApiException2(
                        JsonUtils.statusFromError(SdkStatus2.StatusCode.CORE_ERROR, ex )
                );
            }
        } catch (ApiException2 ex) {
            // Only CORE_ERROR is reported to the backend. Backend statuses go to the callback
            // only.
            if (ex.getStatus().getCode() == SdkStatus2.StatusCode.CORE_ERROR){
                reportError(instanceId,result.getCorrelationId(),ex);
            }
            if (listener4 != null) listener4.onInfo(ex.getStatus());
        }
    }
}
