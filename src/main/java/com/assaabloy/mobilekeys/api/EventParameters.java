package com.assaabloy.mobilekeys.api;

/** Settings of the analytics events; the custom value is added to every event when set. */
public class EventParameters {
    private final Integer customEventValue;

    public EventParameters(Integer customEventValue) {
        this.customEventValue = customEventValue;
    }

    public Integer customEventValue() {
        return customEventValue;
    }
}
