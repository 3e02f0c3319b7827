/*
 * Implements SyncStore by delegating to SdkCore. applyConfig hands a sync response to the core's
 * file-update handling, and listEntries returns the core's migration info. The last-sync pair
 * writes through setMobileAppId and reads through getLastSyncTime. Core failures are rethrown as
 * SdkStatusException with the core status and the original cause; getLastSync declares no
 * exception.
 */
package com.telmerex.mobile.sdk.adapter;

import com.telmerex.mobile.sdk.core.SdkCore;
import com.telmerex.mobile.sdk.core.SdkDetailedException;
import com.telmerex.mobile.sdk.model.SyncResponse;
import com.telmerex.mobile.sdk.model2.SdkStatusException;
import com.telmerex.mobile.sdk.sync.SyncStore;

import java.util.List;

public class SessionAdapter implements SyncStore {
    private final SdkCore session;

    public SessionAdapter(SdkCore session) {
        this.session = session;
    }

    @Override
    public void applyConfig(SyncResponse response) throws SdkStatusException {
        try {
            session.handleFileUpdate(response);
        } catch (SdkDetailedException e) {
            throw new SdkStatusException(e.getStatus(), e);
        }
    }

    @Override
    public List listEntries() throws SdkStatusException {
        try {
            return session.getMigrationInfo();
        } catch (SdkDetailedException e) {
            throw new SdkStatusException(e.getStatus(), e);
        }
    }

    @Override
    public void setLastSync(long syncId) throws SdkStatusException {
        try {
            session.setMobileAppId(syncId);
        } catch (SdkDetailedException e) {
            throw new SdkStatusException(e.getStatus(), e);
        }
    }

    @Override
    public long getLastSync() {
        return session.getLastSyncTime();
    }
}
