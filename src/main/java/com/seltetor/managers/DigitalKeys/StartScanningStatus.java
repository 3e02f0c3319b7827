/*
 * Carries the result of a scan or unlock attempt from a vendor manager back through the scanning
 * callback, and it is posted as the unlock attempt record. It holds whether to show a message,
 * whether rescanning is allowed and whether the door unlocked, along with the door name, a failure
 * reason and a restart flag.
 */
package com.seltetor.managers.DigitalKeys;

public class StartScanningStatus {

    private boolean ShowMessage;
    private boolean AllowRescan;
    private String UserMessage;
    private boolean DidUnlock;
    private String DoorName;
    private String UnlockFailureReason;
    private boolean ForceRestartKeyProcess;

    /**
     * Leaves every flag false and every string null, for callers that fill the fields by setter.
     */
    public StartScanningStatus() { }

    /**
     * Sets every field but the restart flag, which it sets to false; callers that need the key
     * process restarted call setForceRestartKeyProcess afterward.
     */
    public StartScanningStatus(boolean showMessage, boolean allowRescan,
                               String userMessage, boolean didUnlock, String doorName,
                               String unlockFailureReason) {
        this.setShowMessage(showMessage);
        this.setAllowRescan(allowRescan);
        this.setUserMessage(userMessage);
        this.setDidUnlock(didUnlock);
        this.setDoorName(doorName);
        this.setUnlockFailureReason(unlockFailureReason);
        this.setForceRestartKeyProcess(false);
    }

    public boolean isShowMessage() {
        return ShowMessage;
    }

    public void setShowMessage(boolean showMessage) {
        ShowMessage = showMessage;
    }

    public boolean isAllowRescan() {
        return AllowRescan;
    }

    public void setAllowRescan(boolean allowRescan) {
        AllowRescan = allowRescan;
    }

    public String getUserMessage() {
        return UserMessage;
    }

    public void setUserMessage(String userMessage) {
        UserMessage = userMessage;
    }

    public boolean isDidUnlock() {
        return DidUnlock;
    }

    public void setDidUnlock(boolean didUnlock) {
        DidUnlock = didUnlock;
    }

    public String getDoorName() {
        return DoorName;
    }

    public void setDoorName(String doorName) {
        DoorName = doorName;
    }

    public String getUnlockFailureReason() {
        return UnlockFailureReason;
    }

    public void setUnlockFailureReason(String unlockFailureReason) {
        UnlockFailureReason = unlockFailureReason;
    }

    public boolean isForceRestartKeyProcess() {
        return ForceRestartKeyProcess;
    }

    public void setForceRestartKeyProcess(boolean forceRestartKeyProcess) {
        ForceRestartKeyProcess = forceRestartKeyProcess;
    }

}
