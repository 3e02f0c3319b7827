package com.brivono.fs.trframework;

/**
 * What a sync with the server exchanges.
 */
public enum TRSyncType
{
    /** Uploads the phone's records and downloads everything from the server. */
    TRSyncTypeFull(true, true),
    /** Uploads the phone's records (key info, tracking, logs) only. */
    TRSyncTypeLocalChanges(true, false),
    /** Downloads the server's changes only. */
    TRSyncTypeServerChanges(false, true);

    final boolean local;
    final boolean server;

    TRSyncType(boolean local, boolean server)
    {
        this.local = local;
        this.server = server;
    }
}
