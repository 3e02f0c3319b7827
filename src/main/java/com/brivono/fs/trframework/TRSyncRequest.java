package com.brivono.fs.trframework;

import java.util.ArrayList;

/**
 * A request to sync with the server, and the callback told when it has finished.
 */
public class TRSyncRequest
{
    private final TRSyncType syncType;
    private TRFramework.TRErrorDelegate syncCompletedCallback;

    private TRSyncRequest(TRSyncType syncType)
    {
        this.syncType = syncType;
    }

    public static TRSyncRequest requestWithSyncType(TRSyncType syncType)
    {
        return new TRSyncRequest(syncType != null ? syncType : TRSyncType.TRSyncTypeFull);
    }

    public void setSyncCompletedCallback(TRFramework.TRErrorDelegate callback)
    {
        this.syncCompletedCallback = callback;
    }

    TRFramework.TRErrorDelegate getSyncCompletedCallback()
    {
        return syncCompletedCallback;
    }

    boolean hasLocalChanges()
    {
        return syncType.local;
    }

    boolean hasServerChanges()
    {
        return syncType.server;
    }

    /** The owners whose device names are downloaded: every owner the phone holds data of. */
    ArrayList<Long> getOwnerIds()
    {
        return TRDatabase.sharedInstance().listOwnerIds();
    }
}
