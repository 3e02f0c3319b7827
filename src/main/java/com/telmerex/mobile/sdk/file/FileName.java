/*
 * Identifies a file by a project id plus a byte-array file id, and derives from them a hex hash
 * name, a Base64 compact id and a JSON form. Byte arrays are cloned on the way in and out, so
 * callers can't change an instance's id through an array they hold. fromJson rebuilds what toJson
 * writes. equals and hashCode both use the project id and the file id contents.
 */
package com.telmerex.mobile.sdk.file;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import com.telmerex.mobile.sdk.core.ErrorFactory;
import com.telmerex.mobile.sdk.core.SdkErrorException;

public final class FileName {
    private byte[] fileId = new byte[0];
    private long projectId;
    /**
     * Sentinel meaning the name hasn't been computed yet; getName replaces it on the first call
     * and returns the stored string afterwards.
     */
    private String cachedName = "EMPTY";

    public byte[] getFileId() {
        return fileId.clone();
    }

    public long getProjectId() {
        return projectId;
    }

    public String getName() {
        // computed once from the hash of project id bytes followed by the file id
        if (this.cachedName.equals("EMPTY")) {
            // The hash input is the bytes of the project id followed by the file id bytes, copied
            // into one array.
            byte[] projectId4bytes = ErrorFactory.longToBytes(projectId);
            byte[] thisFileId = fileId.clone();
            byte[] concatInputBytes = new byte[projectId4bytes.length + fileId.length];
            System.arraycopy(projectId4bytes, 0, concatInputBytes, 0, projectId4bytes.length);
            System.arraycopy(thisFileId, 0, concatInputBytes, projectId4bytes.length, thisFileId.length);
            byte[] hash = ErrorFactory.hash(concatInputBytes);
            String name = ErrorFactory.toHexString(hash);
            cachedName = name;
        }
        return cachedName;
    }

    /**
     * A file id shorter than 12 bytes makes the copy below throw, and the catch turns that into a
     * JSONException with the same message. Bytes past the twelfth are dropped. The 16-byte result
     * is Base64 encoded.
     */
    public String getCompactId() throws JSONException {
        // 4 bytes of the project id followed by 12 bytes of the file id
        try {
            byte[] result = new byte[16];
            byte[] projectId = ErrorFactory.longToIntBytes(getProjectId());
            byte[] fileId = getFileId();
            System.arraycopy(projectId, 0, result, 0, 4);
            System.arraycopy(fileId, 0, result, 4, 12);
            return ErrorFactory.encodeBase64(result);
        } catch (Exception e) {
            throw new JSONException(e.getMessage());
        }
    }

    @Override
    public boolean equals(Object instance) {
        if (this == instance) {
            return true;
        }
        if (instance == null || FileName.class != instance.getClass()) {
            return false;
        }
        if (instance == this) {
            return true;
        }
        FileName other = (FileName) instance;
        if (this.projectId != other.projectId) {
            return false;
        }
        if (!Arrays.equals(this.fileId, other.fileId)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // The steps reduce to 38 * (Arrays.hashCode(fileId) + 19000) + hash of projectId. For an
        // empty file id (array hash 1) and project id 5 that is 38 * 19001 + 5 = 722043.
        int prime = 37;
        int result = Arrays.hashCode(this.fileId);
        result += 19000;
        result = result + (prime * result + Long.valueOf(this.projectId).hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "SDK FileName with project Id " + this.projectId + " and File ID " + ErrorFactory.toHexString(this.fileId);
    }

    public static JSONObject toJson(FileName instance) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("projectId", instance.projectId);
        try {
            // The file id is stored as Base64 text; an encoding failure surfaces as a
            // JSONException carrying the SDK status.
            json.put("fileId", ErrorFactory.encodeBase64(instance.fileId));
        } catch (SdkErrorException e) {
            throw new JSONException(e.getStatus().toString());
        }
        return json;
    }

    public static FileName fromJson(JSONObject json) throws JSONException {
        byte[] decoded = null;
        // getLong throws a JSONException when projectId is missing or not numeric, before the file
        // id is decoded.
        long id = json.getLong("projectId");
        try {
            decoded = ErrorFactory.decodeBase64(json.getString("fileId"));
        } catch (SdkErrorException e) {
            throw new JSONException(e.getStatus().toString());
        }
        FileName instance = new FileName(id, decoded);

        return instance;
    }

    public void setFileId(byte[] fileId) {
        // Cloning makes a null array throw a NullPointerException here, so the constructor also
        // rejects a null file id.
        this.fileId = fileId.clone();
    }

    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }


    public FileName(long projectId, byte[] fileId) {
        setProjectId(projectId);
        setFileId(fileId);
    }
}
