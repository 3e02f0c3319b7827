package com.brivono.fs.trframework;

/**
 * Parameters and results for an operation to transfer permissions, open the lock, etc. to a new module during an eLock install
 */
public final class TRDeviceInstallRequest extends DKOperationRequest   {
    //region Enums
    public enum State {
        NotStarted,
        ProgramBroker,
        TransferInventory,
        AssignRoomOnServer,
        AssignModuleToProperty,
        ConfirmAssignmentOnServer,
        OpenLock,
        FinalizeInstall
    }
    //endregion Enums

    /////////////////////////////////////////////////////
    //region Private variables
    private boolean running;

    /**
     * Set only at construction. deviceName is null when the request was built from an owner.
     */
    final TROwner owner;
    final TRDeviceName deviceName;
    String replacementReason;

    //Output variables
    State state;
    boolean remoteProgrammed;
    boolean transferredInventory;
    boolean openedLock;
    TRBrokerConfig configAfterProgram;

    int permissionsDownloaded;
    //endregion Private variables

    //region Accessors
    synchronized boolean isRunning() {
        return this.running;
    }
    //endregion Accessors

    //region Non-Public Methods
    synchronized void setRunning(final boolean running) {
        this.running = running;
    }

    //endregion Non-Public Methods

    //region PUBLIC Methods
    /**
     * Whether the broker was remotely programmed
     *
     * @return true if broker was successfully programmed
     */
    public boolean didRemoteProgram() {
        return this.remoteProgrammed;
    }

    /**
     * Whether the inventory was transferred
     *
     * @return whether the inventory was transferred
     */
    public boolean didTransferInventory() {
        return this.transferredInventory;
    }

    /**
     * Whether an attempt was made to open the lock
     */
    public boolean didAttemptOpenLock() {
        return this.openedLock;
    }

    /**
     * Broker configuration after programming
     *
     * @return the broker configuration after the install operation
     */
    public TRBrokerConfig getConfigAfterProgram() { return this.configAfterProgram; }


    /**
     * Get the reason for replacing the device
     *
     * @return the reason for replacing the device
     */
    public String getReplacementReason() {
        return this.replacementReason;
    }

    /**
     * Set the reason for replacing the device
     *
     * @param replacementReason the reason for replacing the device
     */
    public void setReplacementReason(String replacementReason) {
        this.replacementReason = replacementReason;
    }

    /**
     * Gets the owner
     *
     * @return the TROwner
     */
    public TROwner getOwner() {
        return this.owner;
    }

    public State getState() {
        return state;
    }

    public int getPermissionsDownloaded() {
        return permissionsDownloaded;
    }

    @Override
    public TRDevice getDevice() {
        return device;
    }

    public TRDeviceName getDeviceName() {
        return deviceName;
    }

    /**
     * Returns the same value as getPermissionsDownloaded.
     */
    public int numberOfPermissionsDownloaded() {
        return permissionsDownloaded;
    }
    //endregion Public Methods

    //region Constructors

    private TRDeviceInstallRequest(final TROwner owner, final TRDevice targetDevice,
                                  final TRDeviceName deviceName, DKOperationAuthentication auth) {
        super(targetDevice, auth);
        this.owner = owner;
        this.deviceName = deviceName;
        // Every request starts at NotStarted.
        state = State.NotStarted;
    }

    TRBrokerConfig createBrokerConfig() {
        // With a device name, the config comes from TRBrokerConfig.createWith plus that name. If
        // there is no name, or createWith gives null, a fresh config with advertising interval
        // 1024 and tx power 100 is used instead.
        TRBrokerConfig config = null;
        if (deviceName != null) {
            config = TRBrokerConfig.createWith(device);
            if (config != null) {
                config.loadDeviceName(deviceName);
                return config;
            }
        }

        //Default values are not too bad
        config = new TRBrokerConfig();
        config.setAdvertisingInterval(1024);
        config.setTxPower(100);
        return config;
    }

    @Deprecated
    public static TRDeviceInstallRequest requestWithDeviceName(final TRDeviceName name, final TRDevice device) {
        // name must not be null, because the owner is taken from it.
        return new TRDeviceInstallRequest(name.getOwner(), device, name, null);
    }

    public static TRDeviceInstallRequest requestWithDeviceName(final TRDeviceName name,
                                                               final TRDevice device, DKOperationAuthentication auth) {
        return new TRDeviceInstallRequest(name.getOwner(), device, name, auth);
    }

    @Deprecated
    public static TRDeviceInstallRequest requestWithOwner(TROwner owner, final TRDevice targetDevice) {
        // No device name is stored, so createBrokerConfig always falls back to the default config.
        return new TRDeviceInstallRequest(owner, targetDevice, null, null);
    }

    public static TRDeviceInstallRequest requestWithOwner(TROwner owner, final TRDevice targetDevice,
                                                          DKOperationAuthentication auth) {
        // No device name is stored, so createBrokerConfig always falls back to the default config.
        return new TRDeviceInstallRequest(owner, targetDevice, null, auth);
    }
    //endregion Constructors
}
