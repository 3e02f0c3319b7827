/*
 * Keeps one instance, created when the class loads, whose client name is read from the
 * MainClientName property of Utils.getProperties() and may be overwritten later.
 */
package com.seltetor.config;

import com.seltetor.utils.Utils;

public class AppConfig {

    private static AppConfig ourInstance = new AppConfig();

    private String ClientName;

    private AppConfig() {
        ClientName = Utils.getProperties().getProperty("MainClientName");
    }

    public String getClientName() {
        return ClientName;
    }

    public void setClientName(String clientName) {
        ClientName = clientName;
    }

    public static AppConfig getInstance() {
        return ourInstance;
    }
}
