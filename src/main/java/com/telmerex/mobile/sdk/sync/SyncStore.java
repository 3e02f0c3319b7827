/*
 * Contract for persisting sync state: applying a SyncResponse, reading and storing the last-sync
 * timestamp, listing entries.
 */
package com.telmerex.mobile.sdk.sync;

import com.telmerex.mobile.sdk.model.SyncResponse;
import com.telmerex.mobile.sdk.model2.SdkStatusException;

import java.util.List;

public interface SyncStore {
    void applyConfig(SyncResponse response) throws SdkStatusException;
    long getLastSync();
    void setLastSync(long timestamp) throws SdkStatusException;
    List listEntries() throws SdkStatusException;
}
