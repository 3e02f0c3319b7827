/*
 * Checked exception carrying a PluginConnectionError, readable through getError.
 */
package com.telmerex.mobile.sdk.plugin2;

public class PluginException extends Exception {
    private PluginConnectionError error;

    public PluginException(PluginConnectionError error) {
        // For example, Timeout gives the message "Plugin Error:Timeout".
        super("Plugin Error:" + error);
        this.error = error;
    }

    public PluginConnectionError getError() {
        return error;
    }

    public PluginException(PluginConnectionError error, String text) {
        super("Plugin Error:" + error + ":" + text);
        this.error = error;
    }

    public PluginException(PluginConnectionError error, Throwable throwable) {
        // The throwable's toString goes into the message only; it is not passed to super as the
        // cause.
        super("Plugin Error:" + error + ":" + throwable);
        this.error = error;
    }
}
