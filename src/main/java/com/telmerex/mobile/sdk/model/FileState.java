/*
 * Enumerates file lifecycle states. Each value string equals its constant name, so FileInfo parses
 * it with valueOf and FileRequest writes it with getValue.
 */
package com.telmerex.mobile.sdk.model;

public enum FileState {
    deployed("deployed"),
    available("available"),
    removed("removed"),
    deployInProgress("deployInProgress"),
    removeInProgress("removeInProgress"),
    rejected("rejected"),
    requestAdd("requestAdd"),
    requestRemove("requestRemove");

    private final String value;
    FileState(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
