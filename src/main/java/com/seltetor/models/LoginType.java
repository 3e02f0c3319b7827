package com.seltetor.models;

public enum LoginType {
    Member,
    ReservationLookup,
    Unknown
}
