package com.telmerex.mobile.sdk.api.types;

public enum NeonFileState {

    /**
     * File is available.
     */
    AVAILABLE(0),

    /**
     * File is being deployed.
     */
    DEPLOY_IN_PROGRESS(1),

    /**
     * File is deployed.
     */
    DEPLOYED(2),

    /**
     * File is being removed.
     */
    REMOVE_IN_PROGRESS(3),

    /**
     * File was removed.
     */
    REMOVED(4),

    /**
     * Adding the file was requested.
     */
    REQUEST_ADD(5),

    /**
     * Removing the file was requested.
     */
    REQUEST_REMOVE(6),

    /**
     * File was rejected.
     */
    REJECTED(7);

    private int mValue;

    private NeonFileState(int value) {
        this.mValue = value;
    }

    public int getValue() {
        return this.mValue;
    }

    @Override
    public String toString() {
        // Switches on the numeric code, not the constant, and gives lowercase text such as "deploy
        // in progress" for 1. A new constant needs its own case here, or it prints "unknown file
        // status". name() still returns the constant name.
        switch (this.mValue) {
            case 0: {
                return "available";
            }
            case 1: {
                return "deploy in progress";
            }
            case 2: {
                return "deployed";
            }
            case 3: {
                return "remove in progress";
            }
            case 4: {
                return "removed";
            }
            case 5: {
                return "request add";
            }
            case 6: {
                return "request remove";
            }
            case 7: {
                return "rejected";
            }
        }
        return "unknown file status";
    }
}
