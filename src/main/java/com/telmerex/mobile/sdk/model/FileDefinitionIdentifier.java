package com.telmerex.mobile.sdk.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Identifies a file definition by project id and definition name, both written and read under
 * fixed JSON keys.
 */
public class FileDefinitionIdentifier {

    private String fileDefinitionName;
    private long projectId;

    public FileDefinitionIdentifier(long projectId, String fileDefinitionName) {
        setProjectId(projectId);
        setFileDefinitionName(fileDefinitionName);
    }

    public String getFileDefinitionName() { return fileDefinitionName; }
    public long getProjectId() { return projectId; }
    public void setFileDefinitionName(String fileDefName) { this.fileDefinitionName = fileDefName; }
    public void setProjectId(long projectId) { this.projectId = projectId; }

    /***
     * Creates JSON object containing FileDefinitionIdentifer data
     * @return JSON object containing FileDefinitionIdentifer data
     */
    public static JSONObject toJson(FileDefinitionIdentifier fileDefinitionId) throws JSONException {
        // A null definition name leaves its key out, because JSONObject.put removes a key when the
        // value is null.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("projectId", fileDefinitionId.getProjectId());
        jsonObject.put("fileDefinitionName", fileDefinitionId.getFileDefinitionName());
        return jsonObject;
    }

    /***
     * Creates a FileDefinitionIdentifier from JSON data.
     * @param source contains the projectId and fileDefinitionName fields
     * @return the parsed file definition identifier
     */
    public static FileDefinitionIdentifier fromJson(JSONObject source) throws JSONException {
        // Both fields are required. getLong and getString throw JSONException when a key is
        // missing.
        long projId = source.getLong("projectId");
        String fileDefName = source.getString("fileDefinitionName");
        return new FileDefinitionIdentifier(projId, fileDefName);
    }
}
