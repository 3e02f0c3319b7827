package com.telmerex.mobile.sdk.api.listener;

import com.telmerex.mobile.sdk.api.types.NeonFile;
import com.telmerex.mobile.sdk.api.types.NeonSubFile;
import com.telmerex.mobile.sdk.api.types.RfInterface;
import com.telmerex.mobile.sdk.api.types.SdkStatus;

/**
 * Backend events report request results as an SdkStatus and file changes as a NeonFile. Reader
 * events pass the NeonFile involved plus the RfInterface used. Per their docs, write events carry
 * the file that was requested to be written, not one read back. Subfile events pass both the
 * NeonSubFile and the NeonFile it belongs to.
 */
public interface NeonFileEventListener extends BaseEventListener {

    /**
     * Event called when a request to add a NeonFile is done.
     * @param status Status of the request.
     */
    void backendRequestAddNeonFileDoneEvent(SdkStatus status);

    /**
     * Event called when a NeonFile changed.
     * @param neonFile Changed NeonFile
     */
    void backendNeonFileChangedEvent(NeonFile neonFile);

    /**
     * Event called when a request to remove a NeonFile is done.
     * @param status Status of the request.
     */
    void backendRequestRemoveNeonFileDoneEvent(SdkStatus status);

    /**
     * Event called when a NeonFile is read from a reader.
     * @param neonFile NeonFile that was read by a reader.
     */
    void readerReadNeonFileEvent(NeonFile neonFile, RfInterface rfInterface);

    /**
     * Event called after a NeonFile is written onto a reader.
     * @param neonFile NeonFile that was requested to be written to the reader.
     */
    void readerWriteNeonFileEvent(NeonFile neonFile, RfInterface rfInterface);

    /**
     * Event called when a NeonSubFile is read from a reader.
     * @param neonSubFile NeonSubFile that was read by a reader.
     * @param neonFile NeonFile for which the subfile is part of.
     */
    void readerReadNeonSubFileEvent(NeonSubFile neonSubFile, NeonFile neonFile, RfInterface rfInterface);

    /**
     * Event called after a NeonSubFile is written onto a reader.
     * @param neonSubFile NeonSubFile that was requested to be written to the reader.
     * @param neonFile NeonFile for which the subfile is part of.
     */
    void readerWriteNeonSubFileEvent(NeonSubFile neonSubFile, NeonFile neonFile, RfInterface rfInterface);
}
