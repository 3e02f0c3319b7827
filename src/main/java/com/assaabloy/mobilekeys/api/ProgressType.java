package com.assaabloy.mobilekeys.api;

import com.assaabloy.mobilekeys.endpointApi.dto.SeosCommandType;

/** The stage a transaction has reached. */
public enum ProgressType {
    INSTALLING_KEYS,
    UPDATING_KEYS,
    REMOVING_KEYS,
    WAITING_FOR_SERVER;

    public static ProgressType fromCommandType(SeosCommandType commandType) {
        switch (commandType) {
            case INSTALL:
                return INSTALLING_KEYS;
            case UNINSTALL:
                return REMOVING_KEYS;
            case POLL:
                return WAITING_FOR_SERVER;
            default:
                return UPDATING_KEYS;
        }
    }
}
