/*
 * Parses one file entry from backend JSON into a holder of the file's identity, its definition and
 * its lifecycle state.
 */
package com.telmerex.mobile.sdk.model;

import com.telmerex.mobile.sdk.model2.FileIdentifier;

import org.json.JSONException;
import org.json.JSONObject;

public class FileInfo {
    private FileIdentifier fileName;
    private FileState fileState;
    private FileDefinitionIdentifier fileDefinitionIdentifier;

    public void setFileName(FileIdentifier fileName) { this.fileName = fileName; }
    public FileState getFileState() { return fileState; }
    public FileIdentifier getFileName() { return fileName; }
    public FileDefinitionIdentifier getFileDefinitionIdentifier() { return fileDefinitionIdentifier; }

    public void setFileDefinitionIdentifier(FileDefinitionIdentifier fileIdentifier) { this.fileDefinitionIdentifier = fileIdentifier; }
    public void setFileState(FileState fileState) { this.fileState = fileState; }

    public static FileInfo fromJson(JSONObject jsonObject) throws JSONException {
        FileInfo fileInfo = new FileInfo();

        // A fileId key takes precedence: when present, the entry is read as a concrete file and
        // any fileDefinitionName is ignored. Otherwise a definition identifier is read from
        // projectId and fileDefinitionName. If neither key exists, both stay null.
        if (jsonObject.has("fileId")) {
            fileInfo.setFileName(FileIdentifier.fromJson(jsonObject));
        } else if (jsonObject.has("fileDefinitionName")) {
            fileInfo.setFileDefinitionIdentifier(FileDefinitionIdentifier.fromJson(jsonObject));
        }
        // fileStateSdk must match a FileState constant name exactly, e.g. "deployed". valueOf
        // throws IllegalArgumentException for other text, and a missing key throws JSONException.
        fileInfo.setFileState(FileState.valueOf(jsonObject.getString("fileStateSdk")));

        return fileInfo;
    }

}
