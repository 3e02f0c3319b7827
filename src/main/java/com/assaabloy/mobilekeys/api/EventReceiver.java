package com.assaabloy.mobilekeys.api;

/** Receives the events posted for the event types it is registered for. */
public interface EventReceiver {
    void onEvent(Object event);
}
