package com.telmerex.mobile.sdk.hcewrapper;

import com.telmerex.mobile.sdk.plugin2.AddressingMode2;

/**
 * Per-app HCE state. appId and mode are set once in the constructor, and buildAid derives its
 * result from them.
 */
public class HceSession {
    private long appId;
    private AddressingMode2 mode;
    private HceState state;
    private boolean stateChanged;

    /**
     * Constructor
     *
     * @param appId - ApplicationId for the current Application
     * @param mode  - Addressing mode for the current Application
     */
    public HceSession(long appId, AddressingMode2 mode) {
        // A new session starts in ServiceStateInit, with no state change recorded yet.
        this.appId = appId;
        this.mode = mode;
        this.state = HceState.ServiceStateInit;
        this.stateChanged = false;
    }

    public long getAppId() {
        return appId;
    }

    /**
     * Get the addressing mode set for this App.
     *
     * @return the addressing mode
     */
    public AddressingMode2 getMode() {
        return mode;
    }

    /**
     * Get the HCE state
     *
     * @return the HCE state
     */
    public HceState getState() {
        return state;
    }

    /**
     * Indicates if the App is enabled.
     *
     * @return true if the App is enabled
     */
    public boolean isEnabled() {
        // True only for plain ServiceStateEnabled. The busy and not-ready variants count as not
        // enabled here.
        return (null != state) && (HceState.ServiceStateEnabled == state);
    }

    /**
     * Indicates if the App is busy or not. The App may be enabled but busy.
     *
     * @return true if the App is busy
     */
    public boolean isHceBusy() {
        // True for both busy states, whether the app is enabled or disabled.
        return (null != state)
                && ((HceState.ServiceStateDisabled_HCE_busy == state)
                || (HceState.ServiceStateEnabled_HCE_busy == state));
    }

    /**
     * Indicates if the App is enabled but HCE is not ready.
     *
     * @return true if HCE is not ready
     */
    public boolean isNotReady() {
        if (HceState.ServiceStateEnabled_HCE_not_ready == state) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Indicate if the App is busy and disabled.
     *
     * @return TRUE if busy and disabled.
     */
    public boolean isDisabledBusy() {
        if (HceState.ServiceStateDisabled_HCE_busy == state) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Indicates if the App is enabled and busy.
     *
     * @return TRUE if enabled and busy
     */
    public boolean isEnabledBusy() {
        if (HceState.ServiceStateEnabled_HCE_busy == state) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Build the AID from the fixed prefix, the App id and the addressing mode.
     *
     * @return the built AID
     * @throws HceWrapperException if the AID cannot be built
     */
    public String buildAid() throws HceWrapperException {
        // The mode byte is 0 for ProjectIdMode and 1 for MobileAppIdMode. A null mode throws
        // NullPointerException from the switch, outside the try, so it is not wrapped.
        int i = 0;
        switch (mode) {
            case ProjectIdMode:
                i = 0;
                break;
            case MobileAppIdMode:
                i = 1;
                break;
        }
        try {
            // Result is 32 hex chars (14 + 8 + 2 + 8). For example, appId 0x12345678 in
            // MobileAppIdMode gives "A0000003570007" + "12345678" + "01" + "00000000". Only the
            // low 32 bits of appId are used.
            return "A0000003570007"
                    + HceUtil.toHex(HceUtil.longToBytes(appId))
                    + HceUtil.toHexByte((byte) i)
                    + "00000000";
        } catch (Exception e) {
            // Any failure while formatting is rethrown as the checked HceWrapperException.
            throw new HceWrapperException(e);
        }
    }

    public void setState(HceState state) {
        // The flag is set only when the new state differs from the current one. Setting the same
        // state again leaves it unchanged.
        if (this.state != state) {
            stateChanged = true;
        }

        this.state = state;
    }
}
