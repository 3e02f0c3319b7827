/*
 * Storage exception for plugin database failures, built from either a message or a wrapped cause.
 */
package com.telmerex.mobile.sdk.plugindb;

import com.telmerex.mobile.sdk.storage3.StorageException;

public class PluginDatabaseException extends StorageException {

    public PluginDatabaseException(String message) {
        super(message);
    }

    public PluginDatabaseException(Throwable e) {
        super(e);
    }
}
