package com.seltetor.models;

/**
 * Wraps either an itinerary entry or a divider, told apart by its type.
 */

public class Itinerary {
    /**
     * Type codes for getType. The payload is an untyped Object, so callers must cast it by this
     * code.
     */
    public static final int TYPE_PACKING_ITEM = 0;
    public static final int TYPE_DIVIDER = 1;

    private int type;
    private Object itinerary;

    /**
     * The type is not checked against the payload's actual class.
     */
    public Itinerary(int type, Object itinerary) {
        this.type = type;
        this.itinerary = itinerary;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Object getItinerary() {
        return itinerary;
    }

    public void setItinerary(Object itinerary) {
        this.itinerary = itinerary;
    }
}
