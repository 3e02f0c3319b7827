/*
 * A two-valued flag that WebViewModel publishes through its LiveData.
 */
package com.seltetor.models;

public enum ShouldPerformDelayedTransition {
    YES,
    NO
}
