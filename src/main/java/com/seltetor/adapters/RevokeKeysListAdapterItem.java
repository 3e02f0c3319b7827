/*
 * Wraps one digital key reservation as a row item for the revoke list adapter; the constructor
 * stores it through the setter, and the getter returns that same reference.
 */
package com.seltetor.adapters;

import com.seltetor.models.DigitalKeys.DigitalKeyReservation;

public class RevokeKeysListAdapterItem
{
    private DigitalKeyReservation DigitalKeyReservation;

    public DigitalKeyReservation getDigitalKeyReservation() {
        return DigitalKeyReservation;
    }

    public void setDigitalKeyReservation(DigitalKeyReservation DigitalKeyReservation) {
        this.DigitalKeyReservation = DigitalKeyReservation;
    }

    public RevokeKeysListAdapterItem(DigitalKeyReservation reservation)
    {
        this.setDigitalKeyReservation(reservation);
    }
}
