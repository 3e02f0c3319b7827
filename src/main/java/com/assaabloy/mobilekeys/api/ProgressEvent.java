package com.assaabloy.mobilekeys.api;

/** A progress report of a running transaction. */
public class ProgressEvent {
    private final ProgressType type;

    public ProgressEvent(ProgressType type) {
        this.type = type;
    }

    public ProgressType getType() {
        return type;
    }
}
