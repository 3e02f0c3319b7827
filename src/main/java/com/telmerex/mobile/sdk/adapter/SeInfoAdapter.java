/*
 * Exposes the SdkCore pending-message store as a Journal: drainQueue returns the pending messages
 * as a JSON array, flush removes them, and close marks messages as pending. Each method turns a
 * core SdkDetailedException into an SdkStatusException with the same status. Unlike the other
 * adapters here, these do not keep the original exception as the cause.
 */
package com.telmerex.mobile.sdk.adapter;

import com.telmerex.mobile.sdk.core.SdkCore;
import com.telmerex.mobile.sdk.core.SdkDetailedException;
import com.telmerex.mobile.sdk.model2.SdkStatusException;
import com.telmerex.mobile.sdk.sync.Journal;

import org.json.JSONArray;

public class SeInfoAdapter implements Journal {
    private final SdkCore session;

    public SeInfoAdapter(SdkCore session) {
        this.session = session;
    }

    @Override
    public JSONArray drainQueue() throws SdkStatusException {
        try {
            return session.getPendingMessages();
        } catch (SdkDetailedException e) {
            throw new SdkStatusException(e.getStatus());
        }
    }

    @Override
    public void flush() throws SdkStatusException {

        try {
            session.removePendingMessages();
        } catch (SdkDetailedException e) {
            throw new SdkStatusException(e.getStatus());
        }
    }

    @Override
    public void close() throws SdkStatusException {
        try {
            session.markMessagesPending();
        } catch (SdkDetailedException e) {
            throw new SdkStatusException(e.getStatus());
        }
    }
}
