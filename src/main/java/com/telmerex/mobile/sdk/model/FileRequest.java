/*
 * Builds the JSON body of a file request from a file identity, a definition identifier, a target
 * state and a metadata version.
 */
package com.telmerex.mobile.sdk.model;

import com.telmerex.mobile.sdk.model2.FileIdException;
import com.telmerex.mobile.sdk.model2.FileIdentifier;

import org.json.JSONException;
import org.json.JSONObject;

public class FileRequest {
    FileIdentifier fileName = null;
    private FileState fileState = null;
    FileDefinitionIdentifier fileDefinitionId = null;
    /**
     * Defaults to 0 when setMetadataVersion is never called, and is always written as
     * fileMetadataVersion.
     */
    long metadataVersion = 0;

    public void setFileName(FileIdentifier fileName) { this.fileName = fileName; }
    public FileIdentifier getFileName() { return fileName; }
    public FileState getFileState() { return fileState; }
    public FileDefinitionIdentifier getFileDefinitionId() { return fileDefinitionId; }
    public void setFileDefinitionId(FileDefinitionIdentifier fileIdentifier) { this.fileDefinitionId = fileIdentifier; }
    public void setFileState(FileState fileState) { this.fileState = fileState; }
    public void setMetadataVersion(long value) { this.metadataVersion = value; }

    /***
     * Creates JSON object from input
     * @param fileData FileRequest data
     * @return JSONObject containing FileRequest data
     */
    public JSONObject toJson(FileRequest fileData) throws FileIdException, JSONException {
        // Every value is read from the fileData argument rather than from the receiver, so the
        // receiver's own fields play no part in the result.
        JSONObject jsonObject = new JSONObject();
        // File name and definition identifier are each optional and left out of the JSON when
        // null. Both are written when both are set.
        if (fileData.getFileName() != null) {
            jsonObject.put("fileName", FileIdentifier.toJson(fileData.getFileName()));
        }
        if (fileData.getFileDefinitionId() != null) {
            jsonObject.put("fileDefinitionIdentifier",
                    FileDefinitionIdentifier.toJson(fileData.getFileDefinitionId()));
        }
        // fileState has no default, so it must be set before serializing. A null state throws
        // NullPointerException here.
        jsonObject.put("fileStateSdk", fileData.getFileState().getValue());
        jsonObject.put("fileMetadataVersion", fileData.metadataVersion);

        return jsonObject;
    }
}
