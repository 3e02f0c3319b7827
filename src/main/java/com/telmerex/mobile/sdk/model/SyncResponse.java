/*
 * Parses one sync entry from backend JSON: the file info is read from the same object, together
 * with a mandatory metaUpdate flag and an optional list of metadata parameters.
 */
package com.telmerex.mobile.sdk.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncResponse {
    private FileInfo fileInfo;
    private boolean metaUpdate;
    /**
     * Raw list holding SystemParam entries added through addMeta. The field is final, so only its
     * contents change.
     */
    private final List metaList;
    /**
     * Records whether the meta key was present. A meta key holding an empty array sets this to
     * true while metaList stays empty.
     */
    private boolean hasMeta;

    public SyncResponse() {
        this.fileInfo = new FileInfo();
        this.metaList = new ArrayList();

        this.hasMeta = false;
    }

    public FileInfo getFileInfo() { return this.fileInfo; }

    public List getMetaList() { return metaList; }

    public boolean isMetaPresent() { return this.hasMeta; }


    public void setFileInfo(FileInfo fileInfo) { this.fileInfo = fileInfo; }

    public void setMetaUpdate(boolean metaUpdate) { this.metaUpdate = metaUpdate; }

    public void addMeta(SystemParam systemParam) {this.metaList.add(systemParam);}

    public void setHasMeta(boolean hasMeta) { this.hasMeta = hasMeta; }
   
    public static SyncResponse fromJson(JSONObject jsonObject) throws JSONException {
        SyncResponse syncResponse = new SyncResponse();

        // FileInfo is read from the top-level object itself, so the file keys sit beside
        // metaUpdate and meta.
        syncResponse.setFileInfo(FileInfo.fromJson(jsonObject));

        syncResponse.setHasMeta(jsonObject.has("meta"));
        // metaUpdate is mandatory; its absence throws JSONException even when no meta list is
        // sent.
        syncResponse.setMetaUpdate(jsonObject.getBoolean("metaUpdate"));

        if (syncResponse.isMetaPresent()) {
            JSONArray metaArray = jsonObject.getJSONArray("meta");

            // Any invalid entry throws and aborts the whole parse, so no partial response is
            // returned.
            for (int index = 0; index < metaArray.length(); index++) {
                syncResponse.addMeta(SystemParam.fromJson(metaArray.getJSONObject(index)));
            }
        }

        return syncResponse;
    }
}
