package com.telmerex.mobile.sdk.api.types;

/**
 * Identified by the same two keys as NeonFile: project id and file id.
 */
public interface NeonSubFile {

    /**
     * Get project id for this NeonSubFile.
     *
     * @return Project ID.
     */
    long getLcProjectId();

    /**
     * Get file ID for this NeonSubFile.
     *
     * @return File ID.
     */
    byte[] getFileId();
}
