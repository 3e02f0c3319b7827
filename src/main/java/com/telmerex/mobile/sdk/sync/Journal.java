/*
 * Contract for a log that can be flushed, closed, and drained into a JSON array.
 */
package com.telmerex.mobile.sdk.sync;

import com.telmerex.mobile.sdk.model2.SdkStatusException;

import org.json.JSONArray;

public interface Journal {
    void flush() throws SdkStatusException;
    void close() throws SdkStatusException;
    JSONArray drainQueue() throws SdkStatusException;
}
