/*
 * Wraps a list of Reservation objects. The getter returns the stored list itself, so changes made
 * through it affect this object.
 */
package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

import java.util.List;

public class GetReservationLookupsResult extends BaseVO{
    private List<Reservation> ReservationLookups;

    public List<Reservation> getReservationLookups() {
        return ReservationLookups;
    }

    public void setReservationLookups(List<Reservation> reservationLookups) {
        ReservationLookups = reservationLookups;
    }
}
