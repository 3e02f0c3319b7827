/*
 * Lists the deployment states an item can be in; each constant carries a label equal to its own
 * name, and toString returns that label, so the printed and declared forms match.
 */
package com.telmerex.mobile.sdk.file;

public enum DeployStatus {
    unknown("unknown"),
    available("available"),
    deploy_in_progress("deploy_in_progress"),
    deployed("deployed"),
    remove_in_progress("remove_in_progress"),
    removed("removed"),
    request_add("request_add"),
    request_remove("request_remove"),
    rejected("rejected");

    private String label;

    private DeployStatus(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return this.label;
    }
}
