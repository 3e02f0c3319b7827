/*
 * Runs a repeated metadata synchronization loop with the backend. buildSyncBody sends the last
 * stored metadata version together with pending se operations. onEvent applies the returned files
 * to the SyncStore, transforms any se operations through the JsonTransformer, records the new
 * version, and then either signals completion or schedules the next request on the main thread.
 * Each follow-up request is posted with this object as its listener, so responses keep arriving at
 * onEvent until the backend returns done as 0. The app instance id kept from the latest
 * buildSyncBody is reused for follow-up requests and error reports.
 */
package com.telmerex.mobile.sdk.requests;

import android.os.Handler;
import android.os.Looper;

import com.telmerex.mobile.sdk.backend.BackendClient;
import com.telmerex.mobile.sdk.callback.PluginEventListener;
import com.telmerex.mobile.sdk.api.ApiException2;
import com.telmerex.mobile.sdk.json.HttpResult;
import com.telmerex.mobile.sdk.json.HttpsTransport;
import com.telmerex.mobile.sdk.json.JsonUtils;
import com.telmerex.mobile.sdk.callback2.NeonSyncListener;
import com.telmerex.mobile.sdk.model.FileRequest;
import com.telmerex.mobile.sdk.model.SyncResponse;
import com.telmerex.mobile.sdk.model2.SdkStatus2;
import com.telmerex.mobile.sdk.model2.SdkStatusException;
import com.telmerex.mobile.sdk.sync.JsonTransformer;
import com.telmerex.mobile.sdk.sync.SyncStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncRequest extends RequestHandler implements PluginEventListener {

    private final NeonSyncListener listener;
    private final SyncStore metadataStore;
    private final JsonTransformer seStore;
    private String appInstanceId;
    /**
     * Handler bound to the main looper; follow-up requests are posted through it, so they run on
     * the main thread.
     */
    private final Handler handler;
    private final HttpsTransport logger;

    public SyncRequest(BackendClient backendClient, NeonSyncListener listener, SyncStore faciliyStore, JsonTransformer seStore, HttpsTransport logger) {
        super(backendClient);
        this.listener = listener;
        this.metadataStore = faciliyStore;
        this.seStore = seStore;
        this.handler = new Handler(Looper.getMainLooper());
        this.logger = logger;
    }

    public JSONObject buildSyncBody(String appInstanceId, boolean isFaciliyTest, JSONArray seOperations) throws JSONException {
        JSONObject result = new JSONObject();

        long latestVersion;

        this.appInstanceId = appInstanceId;
        latestVersion = this.metadataStore.getLastSync();
        result.put("mobileAppInstanceId", this.appInstanceId);
        result.put("metadataVersion", latestVersion);
        result.put("forceSync", isFaciliyTest);

        // Migration infos are only sent for metadata version 1
        if (latestVersion == 1L) {
            try {
                List<FileRequest> siteData = metadataStore.listEntries();
                JSONArray allInfos = new JSONArray();
                for (int i = 0; i < siteData.size(); i++) {
                    FileRequest site = siteData.get(i);
                    JSONObject temp = site.toJson(site);
                    if (temp != null) {
                        allInfos.put(temp);
                    }
                }
                // Entries whose toJson result is null are skipped, and the key is added only after
                // the loop, so any exception leaves migrationInfos out entirely instead of sending
                // a partial array.
                result.put("migrationInfos", allInfos);
            } catch (Exception ignored) {
                // The request is sent without migration infos
            }
        }
        // A null seOperations argument removes the key under org.json, which is what a follow-up
        // sends when the previous response carried no se operations.
        result.put("seOperations", seOperations);
        return result;
    }

    private List<SyncResponse> parseFiles(JSONArray jsonFiles) throws ApiException2 {
        List<SyncResponse> files = new ArrayList<>();
        try {
            for (int count = 0; count < jsonFiles.length(); count++) {
                JSONObject file = jsonFiles.getJSONObject(count);
                files.add(SyncResponse.fromJson(file));
            }
        } catch (Exception ex) {
            throw JsonUtils.wrapAsBackendError(ex);
        }
        return files;
    }

    @Override
    public void onEvent(HttpResult response) {
        try {
            JSONObject jsonResponse = extractResponse(response);
            try {
                boolean easyAccess;
                // done and metadataVersion are required: getInt and getLong throw JSONException
                // when either is missing, and the catch below turns that into CORE_ERROR, while
                // files and seOperations are optional.
                int done = jsonResponse.getInt("done");
                long metadataVersion = jsonResponse.getLong("metadataVersion");

                JSONArray files = jsonResponse.optJSONArray("files");
                List<SyncResponse> extractedFiles;
                if (files != null) {
                    extractedFiles = parseFiles(files);
                } else {
                    extractedFiles = new ArrayList<>();
                }

                JSONArray seOperations = jsonResponse.optJSONArray("seOperations");
                // An empty seOperations array counts as absent, so the transformer is not called
                // and the next request carries no seOperations.
                easyAccess = seOperations != null && seOperations.length() > 0;

                // Files are applied and operations transformed before the version is stored, so if
                // either step fails the old metadataVersion stays and the next sync body sends it
                // again.
                saveFiles(extractedFiles);
                JSONArray victim = easyAccess ? processSeOperations(seOperations) : null;

                metadataStore.setLastSync(metadataVersion);
                // A done of 0 marks completion, and the listener gets reportError with a fresh
                // SdkStatus2 rather than an error status.
                if (done == 0) {
                    if (this.listener != null) {
                        this.listener.reportError(new SdkStatus2());
                    }
                } else {
                    // Any other done value is used as the delay in milliseconds before the next
                    // request; for example, a done of 500 runs sendNeonFiles about half a second
                    // later with the transformed operations.
                    handler.postDelayed(() -> {
                        try {
                            sendNeonFiles(appInstanceId, victim);
                        } catch (Exception e) {
                            // Failures inside the delayed task only reach the listener; they are
                            // not passed to the backend reportError that the outer catch uses.
                            try {
                                // Wrap the original exception in an ApiException2 to
                                // simplify the StatusCode extraction.
                                throw new ApiException2(JsonUtils.statusFromError(SdkStatus2.StatusCode.CORE_ERROR, e));

                            } catch (ApiException2 api) {
                                if (this.listener != null) {
                                    this.listener.reportError(api.getStatus());
                                }
                            }
                        }
                    }, done);
                }
            } catch (Exception e) {
                // Wrap the original exception in an ApiException2 to
                // simplify the StatusCode extraction.
                throw new ApiException2(JsonUtils.statusFromError(SdkStatus2.StatusCode.CORE_ERROR, e));

            }
        } catch (ApiException2 e) {
            // Core errors are reported before the listener is notified
            if (e.getStatus().getCode() == SdkStatus2.StatusCode.CORE_ERROR) {
                reportError(appInstanceId, response.getCorrelationId(), e);
            }

            if (this.listener != null) {
                this.listener.reportError(e.getStatus());
            }
        }
    }

    private void sendNeonFiles(String appInstanceId, JSONArray victim) throws JSONException {
        // Reuses buildSyncBody with forceSync false, so the request sends the version that onEvent
        // has just stored.
        JSONObject json = buildSyncBody(appInstanceId, false, victim);
        logger.postJson("synchronizeNeonFiles", json, this);
    }


    private JSONArray processSeOperations(JSONArray seOperations) throws ApiException2 {
        try {
            return seStore.transform(seOperations);
        } catch (SdkStatusException ex) {
            throw JsonUtils.wrapAsBackendError(ex);
        }
    }

    /**
     * Files are applied one by one in response order, and the first failure stops the loop with
     * CORE_ERROR while files applied earlier stay applied.
     */
    private void saveFiles(List<SyncResponse> files) throws ApiException2 {
        for (SyncResponse response : files) {
            try {
                metadataStore.applyConfig(response);
            } catch (Exception e) {
                throw new ApiException2(JsonUtils.statusFromError(SdkStatus2.StatusCode.CORE_ERROR, e));
            }
        }
    }


}
