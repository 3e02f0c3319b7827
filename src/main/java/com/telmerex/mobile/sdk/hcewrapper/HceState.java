/*
 * Lifecycle states of an HCE service as tracked by HceSession, which starts each session in
 * ServiceStateInit and tests these constants in isEnabled, isHceBusy and its related checks.
 */
package com.telmerex.mobile.sdk.hcewrapper;

public enum HceState {
    ServiceStateInit(0),
    ServiceStateAdded(1),
    ServiceStateEnabled(2),
    ServiceStateEnabled_HCE_busy(3),
    ServiceStateEnabled_HCE_not_ready(4),
    ServiceStateDisabled_HCE_busy(5),
    ServiceStateDisabled(6);

    /**
     * Numeric code 0 to 6, matching declaration order; toString picks its text by this code.
     */
    private int number;

    HceState(int number) {
        this.number = number;
    }

    @Override
    public String toString() {
        switch (number) {
            case 0:
                return "HCE Service State Init";
            case 1:
                return "HCE Service State Added";
            case 2:
                return "HCE Service State Enabled";
            case 3:
                return "HCE Service State Enabled, HCE busy (in connection)";
            case 4:
                return "HCE Service State Enabled, HCE is not ready";
            case 5:
                return "HCE Service State Disabled, HCE busy (in connection)";
            case 6:
                return "HCE Service State Disabled";
            default:
                return "Unknown State";
        }
    }
}
