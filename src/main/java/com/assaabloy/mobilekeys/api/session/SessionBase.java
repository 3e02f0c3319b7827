package com.assaabloy.mobilekeys.api.session;

/** Something that is open until closed. */
public interface SessionBase {
    boolean isSessionOpen();

    void close();
}
