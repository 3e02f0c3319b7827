/*
 * Gives each identity kind a fixed int code, read through getValue: 0 for unknown, 1 for regular
 * and 2 for staff.
 */
package com.seltetor.models;

public enum LoggedInMemberIdentity {
    LoggedInMemberIdentityUnknown(0),
    LoggedInMemberIdentityRegular(1),
    LoggedInMemberIdentityStaff(2);

    private final int value;

    LoggedInMemberIdentity(int value) {

        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
