/*
 * Runs Bluetooth LE discovery of broker peripherals for one discovery request at a time, starting,
 * pausing, resuming, restarting and stopping the scanner as Bluetooth state and app
 * foreground/background state change. Scanner results pass through an RSSI filter and a credential
 * filter, then handlePeripheralFound records each device by module serial and raises intent-region
 * callbacks. A repeating update timer drops stale or weak devices, expands each remaining device
 * into one entry per credential record, starts quick connect or quick authentication sessions, and
 * posts the list to the request's delegate on the main thread. Several LongSparseArray caches hold
 * per-serial credential lookups and are cleared when discovery starts or credentials reload. A
 * null discoveryRequest field means discovery is stopped, and timers, filters and polling
 * callbacks check it before acting.
 */
package com.brivono.fs.trframework;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import androidx.collection.LongSparseArray;

import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

/**
 * Receives scan results, Bluetooth adapter state changes and app lifecycle events; the constructor
 * registers the instance with both the state monitor and the lifecycle observer, so events arrive
 * even while no discovery is running.
 */
class DeviceScanner implements UUBluetoothScanner.Listener, BluetoothStateMonitor.BluetoothStateCallback,
                               TRAppLifecycleObserver.Listener {
    private final Context                context;
    /**
     * Devices keyed by module serial as a long. The array is raw, so every read casts to TRDevice;
     * entries are added by handlePeripheralFound and storeDevice and removed on connectivity
     * errors or lost credentials.
     */
    private final LongSparseArray        devicesBySerial                = new LongSparseArray<TRDevice>();
    /**
     * Combined device and owner permission cookies per module serial, built by getSystemAuthIds.
     * An empty list is cached as well, so a serial without credentials is not looked up again
     * until the cache is cleared.
     */
    private final LongSparseArray        credentialCache                = new LongSparseArray<ArrayList<CookieRecord>>();
    /**
     * Owner system codes per module serial, used to complete partial beacons; only found codes are
     * stored, and only reloadCredentialsFromDb clears this cache (startDiscovery keeps it).
     */
    private final LongSparseArray        systemCodeCache                = new LongSparseArray<Long>();
    /**
     * Whether a module serial has at least one credential cookie; both true and false answers are
     * cached.
     */
    private final LongSparseArray        credentialCheckCache           = new LongSparseArray<Boolean>();
    /**
     * Keyed by system code rather than module serial, holding the database's answer to whether a
     * system auth cookie exists.
     */
    private final LongSparseArray        systemAuthCookieCache          = new LongSparseArray<Boolean>();
    final UUBluetoothScanner             bluetoothScanner;
    /**
     * Milliseconds between discovery update ticks and RSSI polls; startDiscovery replaces it with
     * the request's seconds times 1000, so 1.5 becomes 1500.
     */
    private long                         discoveryUpdateFrequency       = 1000L;
    /**
     * Scan restart watchdog delay in milliseconds, derived the same way from the request's
     * watchdog timeout in seconds.
     */
    private long                         scanRestartTimeout             = 500L;
    private TRDiscoveryRequest           discoveryRequest;
    private SessionConfig                sessionOptions;
    /**
     * Seconds without an update after which a disconnected device counts as out of range in the
     * update timer.
     */
    private float                        outOfRangeTimeout              = 10f;
    /**
     * Average RSSI in dBm below which a device is left out of the nearby list, even if it updated
     * recently.
     */
    private int                          rssiOutOfRangeFilterLevel      = -120;
    /**
     * Epoch millis of the last nearby-devices notification; a device updated after this time
     * counts as a change on the next tick.
     */
    private long                         lastUpdateTime;
    private long                         lastDiscoveryUpdateStart       = 0L;
    /**
     * Size of the in-range list last sent to the delegate; a different size on the next tick
     * forces a notification.
     */
    private long                         lastDeviceCount;
    /**
     * Set by executeScan on every attempt; 0 means no scan has started yet, which
     * timeUntilScanRestart and isScanningTooOften treat as no elapsed time.
     */
    private long                         lastScanStartTime              = 0L;
    /**
     * Set only for beacons delivered by the scanner, not by RSSI polling, and used only in a log
     * message.
     */
    private long                         lastBeaconTime                 = 0L;
    private boolean                      includeOwnerPermissions        = false;
    /**
     * Copied from the request at startDiscovery and read by CredentialFilter on every scan result.
     */
    private boolean                      filterByPermission;
    /**
     * Seconds before the scan stop callback fires if no non-empty device list has been reported;
     * multiplied by 1000 when the timer starts.
     */
    private long                         noDeviceFoundTimeout           = 0L;
    private long                         scanStartTime                  = 0L;
    private boolean                      backgroundScanAllowed          = false;
    /**
     * Start of the current 30 second window used by executeScan to count scan starts.
     */
    private long                         scanCheckStartTime             = 0L;
    /**
     * Scan starts counted inside the current window; at 5 executeScan stops scanning until the
     * window has passed.
     */
    private int                          scanCheckCount                 = 0;
    /**
     * Off, All or First, taken from the request; logBeacon2 also requires the BeaconLogging
     * feature.
     */
    private TRBeaconLoggingMode          beaconLoggingMode              = TRBeaconLoggingMode.Off;
    private boolean                      beaconLoggingEnabled           = false;
    /**
     * Generated per discovery and stamped with the three fields below on every logged beacon
     * entry.
     */
    private String                       scanId                         = "";
    private String                       versionString                  = "";
    private String                       clientAppId                    = "";
    private String                       clientAppVersion               = "";

    /**
     * Service UUIDs passed to the scanner; null until buildScanData runs with a request.
     */
    private UUID[]                      serviceUuids;
    private ScanSettings                scanSettings = null;
    /**
     * Filters handed to the scanner on every start; rebuilt by buildScanData so RssiFilter holds
     * the current request's level.
     */
    private ArrayList<UUPeripheralFilter>        peripheralFilters   = null;

    /**
     * Serials whose session ended with a non-connectivity error; they are excluded from quick
     * connect and quick auth until storeDevice or a finished session interrupt removes them.
     */
    private final ArrayList<String>             ignoredSerials   = new ArrayList<String>();
    /**
     * Peripheral addresses already logged in First mode; access is synchronized on the list
     * itself.
     */
    private final ArrayList<String>             loggedBeaconIds  = new ArrayList<String>();

    //----------------------------------------------------------------------------------------------
    // Constructors
    //----------------------------------------------------------------------------------------------

    DeviceScanner(Context context, BluetoothStateMonitor bluetoothStateMonitor) {
        // Only the context is stored; the scanner built from it lives as long as this object.
        this.context      = context;
        bluetoothScanner  = new UUBluetoothScanner(context);
        // Registration happens before any discovery exists, so every callback has to check
        // discoveryRequest itself.
        bluetoothStateMonitor.registerCallback(this);
        TRAppLifecycleObserver.registerListener(this);
    }

    //----------------------------------------------------------------------------------------------
    // callback methods.
    //----------------------------------------------------------------------------------------------

    @Override
    public void onAppStateChanged(AppState appState) {
        // Background starts a 30 second timer that may switch to passive scanning; Foreground
        // cancels that timer and restarts a running scan so startScanning picks an active scan
        // again.
        switch (appState) {
            case Background : {
                // The timer body checks for an active discovery itself, so backgrounding with no
                // discovery has no effect when it fires.
                startPassiveSwitchTimer();
                break;
            }
            case Foreground : {
                cancelPassiveSwitchTimer();
                // Restart the scan when coming back to the foreground.
                if (discoveryRequest != null && bluetoothScanner.isScanning()) {
                    // Pausing stops the scanner and its timers, and resuming calls executeScan,
                    // which now sees the foreground state and starts an active scan.
                    pauseDiscovery();
                    resumeDiscovery();
                }
            }
        }
    }

    /**
     * Only the adapter turning on is acted on; the update timer and restartScan check Bluetooth
     * state themselves and stop discovery on error.
     */
    @Override
    public void onBluetoothStateChanged(Integer bluetoothState) {
        // The null check comes first because comparing the boxed Integer with STATE_ON unboxes it.
        if (discoveryRequest == null || bluetoothState == null) {
            return;
        }
        if (bluetoothState == BluetoothAdapter.STATE_ON) {
            resumeDiscovery();
        }
    }

    /**
     * Idle mode changes do not affect scanning.
     */
    @Override
    public void onIdleModeChanged(boolean isModeActive) {
        // Do nothing.
    }

    /**
     * Passing true marks the beacon as delivered by the scanner, so handlePeripheralFound records
     * lastBeaconTime; RSSI polling passes false.
     */
    @Override
    public void onPeripheralFound(UUBluetoothScanner scanner, UUPeripheral peripheral) {
        handlePeripheralFound((BrokerPeripheral) peripheral, true);
    }

    //----------------------------------------------------------------------------------------------
    // Package Methods
    //----------------------------------------------------------------------------------------------

    void startDiscovery(TRDiscoveryRequest discoveryRequest, SessionConfig sessionOptions) {
        // Without server authorization the request gets a fatal error and no state changes, so any
        // running discovery continues untouched.
        if (!TRDatabase.sharedInstance().hasAuthorizedWithServer()) {
            notifyDiscoveryError(discoveryRequest, true, new TRError(TRFrameworkError.TRFrameworkErrorApiNotInitialized));
            return;
        }
        // checkBluetoothError returns null when scanning is not allowed right now, so this check
        // can pass in the background with passive scanning active.
        TRError error = checkBluetoothError();
        if (error != null) {
            notifyDiscoveryError(discoveryRequest, true, error);
            return;
        }

        // The same flag decides how strict the location check is and, below, whether a background
        // start uses passive scanning.
        boolean passiveSupportEnabled = TRFramework.isPassiveScanningActive();
        error = TRError.checkLocationState(context, passiveSupportEnabled);
        if (error != null) {
            // The error is passed as non-fatal and the method carries on.
            notifyDiscoveryError(discoveryRequest,false, error);
            // A location error is reported but does not stop discovery.
        }

        // Restarting with the same request object does not cancel it; a different request replaces
        // the old one, which gets a fatal cancellation error.
        TRDiscoveryRequest oldDiscovery = this.discoveryRequest;
        if (oldDiscovery != null && oldDiscovery != discoveryRequest) {
            // Only one discovery is active at a time, so the previous one is cancelled.
            notifyDiscoveryError(oldDiscovery, true, new TRError(TRFrameworkError.TRFrameworkErrorDiscoveryCancelled));
        }
        this.discoveryRequest        = discoveryRequest;
        this.sessionOptions          = sessionOptions;

        // Request values are in seconds and are multiplied before the cast, so fractions survive:
        // 0.25 seconds becomes 250 ms.
        this.discoveryUpdateFrequency = (long) (discoveryRequest.getDiscoveryUpdateFrequency() * 1000L);
        this.scanRestartTimeout       = (long) (this.discoveryRequest.getScanRestartWatchdogTimeout() * 1000L);
        this.outOfRangeTimeout        = this.discoveryRequest.getOutOfRangeTimeout();
        this.rssiOutOfRangeFilterLevel = this.discoveryRequest.getRssiOutOfRangeFilterLevel();

        // A value set on the request overrides the cached default from TRDataCache.
        if (this.discoveryRequest.getIncludeOwnerPermissions() != null) {
            includeOwnerPermissions = this.discoveryRequest.getIncludeOwnerPermissions();
        } else {
            includeOwnerPermissions = TRDataCache.getInstance().getIncludeOwnerPermissions();
        }

        // The request's lastDiscoveryTime is used as the no-device timeout in seconds.
        this.noDeviceFoundTimeout = this.discoveryRequest.lastDiscoveryTime;
        this.beaconLoggingMode    = this.discoveryRequest.beaconLoggingMode();
        this.beaconLoggingEnabled = TRFramework.supportsFeature(TRFeature.BeaconLogging);

        // A fresh id per discovery lets logged beacons be grouped by scan.
        this.scanId            = ArgumentValidator.generateId();
        this.versionString     = TRFramework.VERSION_STRING;
        this.clientAppId       = DeviceInfo.getOsVersion();
        this.clientAppVersion  = DeviceInfo.getDeviceModel();

        // Must run before executeScan, which passes the filters, scan settings and service UUIDs
        // built here to the scanner.
        buildScanData(discoveryRequest);
        this.backgroundScanAllowed = passiveSupportEnabled;
        this.scanStartTime = System.currentTimeMillis();

        if (this.discoveryRequest != null) {
            this.discoveryRequest.discoveryBeginTime = this.lastScanStartTime;
        }

        // clear our caches.
        devicesBySerial.clear();
        // Credential caches are cleared so the new request's permission settings apply;
        // systemCodeCache is kept.
        credentialCheckCache.clear();
        systemAuthCookieCache.clear();
        credentialCache.clear();
        // Ignored serials from a previous discovery are cleared, so every device may be connected
        // again.
        ignoredSerials.clear();
        // Read before the scan starts so CredentialFilter uses the new request's setting on the
        // first result.
        filterByPermission    = this.discoveryRequest.getFilterByPermission();

        this.discoveryRequest.discoveryBeginTime = System.currentTimeMillis();
        // clear out our list of beacons which have been logged.
        loggedBeaconIds.clear();
        // Peripherals that filters ignored in an earlier discovery are evaluated again.
        this.bluetoothScanner.clearIgnoredPeripherals();

        log("startDiscovery", String.format(Locale.US, "Scan Started, OutOfRangeTimeout: %f, UpdateFrequency: %f, RSSI Filter: %d, RSSI Avg Param: %f, ScanId: %s, BeaconLoggingMode: %s",
                discoveryRequest.getOutOfRangeTimeout(), discoveryRequest.getDiscoveryUpdateFrequency(), discoveryRequest.getRssiFilterLevel(),
                discoveryRequest.getRssiAverageParam(), this.scanId, this.beaconLoggingMode));

        // Sessions already open keep reporting RSSI and connection state into
        // handlePeripheralFound.
        startRssiPollingForAll();

        // The scan starts before the update timer so the first tick has results; the started
        // notification follows, then the restart watchdog and the no-device timer.
        executeScan("startDiscovery");
        startDiscoveryUpdateTimer();
        notifyDiscoveryStarted(this.discoveryRequest);

        // handlePeripheralFound calls scheduleScanRestart again for handled beacons, so the
        // watchdog is kicked while beacons keep arriving.
        scheduleScanRestart();
        startNoDeviceFoundTimer();
    }

    /**
     * Unlike pauseDiscovery this also cancels the no-device timer and clears discoveryRequest,
     * which every timer, filter and poll callback checks before acting.
     */
    void stopDiscovery() {
        log("stopDiscovery", "Stopping discovery");
        disconnectAllSessions();
        cancelDiscoveryUpdateTimer();
        cancelScanRestartTimer();
        cancelNoDeviceFoundTimer();
        cancelPassiveSwitchTimer();
        // The request is captured before the field is cleared so the ended notification still
        // reaches its delegate.
        TRDiscoveryRequest lastDiscovery = this.discoveryRequest;
        if (this.discoveryRequest != null) {
            this.discoveryRequest.discoveryEndTime = System.currentTimeMillis();
        }
        this.discoveryRequest = null;
        bluetoothScanner.stopScanning();
        notifyDiscoveryEnded(lastDiscovery);
    }

    /**
     * Keeps discoveryRequest and all caches, so resumeDiscovery continues the same discovery; the
     * no-device timer keeps running, and nothing happens when discovery is stopped.
     */
    void pauseDiscovery() {
        log("pauseDiscovery", "Pausing discovery");
        if (this.discoveryRequest != null) {
            disconnectAllSessions();
            cancelDiscoveryUpdateTimer();
            cancelScanRestartTimer();
            cancelPassiveSwitchTimer();
            bluetoothScanner.stopScanning();
            notifyDiscoveryPaused(this.discoveryRequest);
        }
    }

    /**
     * Restarts polling, scanning, the update timer and the watchdog, but not the no-device timer;
     * a no-op when discovery is stopped.
     */
    void resumeDiscovery() {
        log("resumeDiscovery", "Resuming discovery");
        if (this.discoveryRequest != null) {
            this.startRssiPollingForAll();
            executeScan("resumeDiscovery");
            startDiscoveryUpdateTimer();
            notifyDiscoveryResumed(this.discoveryRequest);
            scheduleScanRestart();
        }
    }

    /**
     * Rebuilds credential state after the stored credentials change, then drops devices that no
     * longer have credentials and interrupts their sessions. A UI refresh is sent only if at least
     * one device was dropped, and any exception is caught so the caller is not affected.
     */
    void reloadCredentialsFromDb() {
        boolean     needUiRefresh = false;
        try {
            if (discoveryRequest != null) {
                credentialCheckCache.clear();
                systemAuthCookieCache.clear();
                credentialCache.clear();
                // The scanner's peripheral list is cleared too, so peripherals rejected or
                // accepted under the old credentials are filtered again.
                bluetoothScanner.clearPeripherals();
                systemCodeCache.clear();

                // Serials are collected first and removed after the loop, because removing inside
                // an index loop over valueAt would shift positions and skip entries.
                ArrayList<Long> closedSessions = new ArrayList<>();
                for (int i = 0; i < devicesBySerial.size(); i++) {
                    TRDevice device = (TRDevice) devicesBySerial.valueAt(i);
                    // hasCredentials refills the just-cleared caches from TRDataCache for each
                    // device.
                    if (device != null && !hasCredentials(device.getPeripheral())) {
                        closedSessions.add(device.getSerialNumberAsLong());
                        if (device.getPeripheral() != null) {
                            // The address is removed from the scanner's ignore list so the
                            // peripheral can be evaluated again later.
                            bluetoothScanner.removeIgnoredPeripheral(device.getPeripheral().getAddress());
                        }
                        interruptSessionsForDevice(device.getSerialNumber());
                        needUiRefresh = true;
                    }
                }
                for (Long serialNumber : closedSessions) {
                    devicesBySerial.remove(serialNumber);
                }
                if (needUiRefresh) {
                    // A null list becomes an empty list in notifyNearbyDevicesChanged, so the
                    // delegate sees no devices until the next update tick.
                    notifyNearbyDevicesChanged(discoveryRequest, null);
                }
            }
        } catch (Exception ex) {
            logError("reloadCredentialsFromDb", ex);
        }
    }

    TRDiscoveryRequest getDiscoveryRequest() {
        return discoveryRequest;
    }

    /**
     * Stores a new TRDevice built from the given one, so the map does not hold the caller's
     * instance.
     */
    void storeDevice(TRDevice device) {
        // Touching the timestamp first lets the update timer see this device as changed since the
        // last notification.
        device.touchLastUpdated();
        devicesBySerial.put(device.getSerialNumberAsLong(), new TRDevice(device));
        // Storing a device lifts any ignore on its serial, so quick connect or auth can apply to
        // it again.
        ignoredSerials.remove(device.getSerialNumber());
    }

    //----------------------------------------------------------------------------------------------
    // System Code lookup.
    //----------------------------------------------------------------------------------------------

    private Long lookupSystemCode(long moduleSerialNumber) {
        // The cache is checked first; on a miss the owner system code is looked up in the database
        // by module serial.
        Long systemCode = (Long) systemCodeCache.get(moduleSerialNumber);
        if (systemCode != null) {
            return systemCode;
        }
        TRDatabase   db = TRDatabase.sharedInstance();
        systemCode = db.lookupOwnerSystemCodeByModuleSerial(moduleSerialNumber);
        if (systemCode != null) {
            log("lookupSystemCode", "Received a partial beacon for device " + moduleSerialNumber + ", Found system code by owner: " + systemCode);
            // Only found codes are cached, so a serial without an owner code is queried again on
            // its next partial beacon.
            systemCodeCache.put(moduleSerialNumber, systemCode);
        }
        return systemCode;
    }

    //----------------------------------------------------------------------------------------------
    // UI data management.
    //----------------------------------------------------------------------------------------------

    void resetDiscoveryState() {
        // Clears devices and credential caches but keeps ignoredSerials, logged beacons and the
        // scanner, then tells the delegate there are no nearby devices.
        devicesBySerial.clear();
        credentialCheckCache.clear();
        systemAuthCookieCache.clear();
        credentialCache.clear();
        TRDiscoveryRequest discovery = discoveryRequest;
        if (discovery != null) {
            this.notifyNearbyDevicesChanged(discovery, null);
        }
    }

    //----------------------------------------------------------------------------------------------
    // Methods which may run on other threads.
    //----------------------------------------------------------------------------------------------

    void handleSessionEnded(TRBrokerSession session, DeviceErrorInfo sessionRecord) {
        // The peripheral is disconnected first for every ending session, whatever the error.
        session.disconnectPeripheral();
        TRError sessionError = TRError.fromKeyboxState(sessionRecord);
        if (sessionError != null && session.getDevice() != null) {
            TRDevice device = session.getDevice();
            // Connectivity errors drop the device entirely, so only a new full beacon brings it
            // back; any other error keeps the device but ignores its serial for quick connect and
            // auth.
            switch (sessionError.getErrorCode()) {
                case TRFrameworkErrorDeviceConnectionFailure:
                case TRFrameworkErrorBTLEDisconnected:
                case TRFrameworkErrorDeviceCommunicationFailure : {
                    // We want to remove this device from the cache altogether.
                    Logger2.log(getClass(), "handleSessionEnded", "Session ended with bluetooth error for broker: " + device.getSerialNumber());
                    devicesBySerial.remove(device.getSerialNumberAsLong());
                    break;
                }
                default : {
                    // Any other error puts the device on the ignore list.
                    String serialNumber = device.getSerialNumber();
                    if (serialNumber != null) {
                        // ignoredSerials is an ArrayList, so adding a serial twice stores it
                        // twice.
                        ignoredSerials.add(serialNumber);
                    }
                    break;
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // State management.
    //----------------------------------------------------------------------------------------------

    private boolean shouldAuthenticateDevice(TRDevice device) {
        // No discovery or an ignored serial means no; without a delegate the answer is also no.
        if (discoveryRequest == null || ignoredSerials.contains(device.getSerialNumber())) {
            return false;
        }
        TRDiscoveryRequest.TRShouldAuthenticateDelegate delegate = discoveryRequest.getDeviceShouldAuthenticateDelegate();
        return delegate != null && delegate.shouldAuthenticateDevice(discoveryRequest, device);
    }

    /**
     * Same gating as shouldAuthenticateDevice, asking the connect delegate instead.
     */
    private boolean shouldConnectDevice(TRDevice device) {
        if (discoveryRequest == null || ignoredSerials.contains(device.getSerialNumber())) {
            return false;
        }
        TRDiscoveryRequest.TRShouldConnectDelegate delegate = discoveryRequest.getDeviceShouldConnectDelegate();
        return delegate != null && delegate.shouldConnectDevice(discoveryRequest, device);
    }

    //----------------------------------------------------------------------------------------------
    // Delegate calls.
    //----------------------------------------------------------------------------------------------

    private void notifyDiscoveryStarted(TRDiscoveryRequest discoveryRequest) {
        // The public delegate is called on the main thread, while the internal scan start listener
        // runs synchronously on the calling thread.
        if (discoveryRequest == null) {
            return;
        }
        try {
            final TRDiscoveryRequest.TRDiscoveryDelegate delegate = discoveryRequest.getDelegate();
            if (delegate != null) {
                // Each posted call has its own try block, so an exception in client code never
                // reaches the main thread's loop.
                MainThreadExecutor.post(() -> {
                    try {
                        delegate.discoveryStarted();
                    } catch (Exception ex) {
                        logError("notifyDiscoveryStarted.run", ex);
                    }
                });
            }
            notifyInternalDiscoveryStarted(discoveryRequest);
        } catch (Exception ex) {
            logError("notifyDiscoveryStarted", ex);
        }
    }

    /**
     * Called only from notifyDiscoveryStarted after its null check, so the request is not null
     * here.
     */
    private void notifyInternalDiscoveryStarted(TRDiscoveryRequest discoveryRequest) {
        try {
            TRDiscoveryRequest.ScanStartListener listener = discoveryRequest.scanStartCallback;
            if (listener != null) {
                listener.onScanStarted();
            }
        } catch (Exception ex) {
            logError("notifyInternalDiscoveryStarted", ex);
        }
    }

    /**
     * Unlike start and end, the resume notice is given to the request directly on the calling
     * thread, not posted.
     */
    private void notifyDiscoveryResumed(TRDiscoveryRequest discoveryRequest) {
        if (discoveryRequest == null) {
            return;
        }
        try {
            discoveryRequest.onDiscoveryResumed();
        } catch (Exception ex) {
            logError("notifyDiscoveryResumed", ex);
        }
    }

    /**
     * Also called on the calling thread; pauseDiscovery calls it only when a request exists.
     */
    private void notifyDiscoveryPaused(TRDiscoveryRequest discoveryRequest) {
        if (discoveryRequest == null) {
            return;
        }
        try {
            discoveryRequest.onDiscoveryPaused();
        } catch (Exception ex) {
            logError("notifyDiscoveryPaused", ex);
        }
    }

    /**
     * Only the public delegate is told; there is no internal listener call as there is for start.
     */
    private void notifyDiscoveryEnded(TRDiscoveryRequest discoveryRequest) {
        if (discoveryRequest == null) {
            return;
        }
        try {
            final TRDiscoveryRequest.TRDiscoveryDelegate delegate = discoveryRequest.getDelegate();
            if (delegate != null) {
                MainThreadExecutor.post(() -> {
                    try {
                        delegate.discoveryEnded();
                    } catch (Exception ex) {
                        logError("notifyDiscoveryEnded.run", ex);
                    }
                });
            }
        } catch (Exception ex) {
            logError("notifyDiscoveryEnded", ex);
        }
    }

    private void notifyDiscoveryError(TRDiscoveryRequest discoveryRequest, boolean fatalError, TRError error) {
        // The error is logged before the null check, so it is recorded even without a request to
        // notify.
        log("notifyDiscoveryError", "Discovery Error: " + String.valueOf(error));
        if (discoveryRequest == null) {
            return;
        }
        try {
            final TRDiscoveryRequest.TRDiscoveryDelegate delegate = discoveryRequest.getDelegate();
            if (delegate != null) {
                MainThreadExecutor.post(() -> {
                    try {
                        delegate.discoveryError(fatalError, error);
                    } catch (Exception ex) {
                        logError("notifyDiscoveryError.run", ex);
                    }
                });
            }
        } catch (Exception ex) {
            logError("notifyDiscoveryError", ex);
        }
    }

    /**
     * One call per expanded device entry; the device is captured for the posted call.
     */
    private void notifyDeviceEnteredIntentRegion(TRDiscoveryRequest discoveryRequest, TRDevice device) {
        if (discoveryRequest == null) {
            return;
        }
        try {
            TRDiscoveryRequest.TRDeviceDelegate enterDelegate = discoveryRequest.getDeviceEnteredIntentRegionDelegate();
            if (enterDelegate != null) {
                MainThreadExecutor.post(() -> {
                    try {
                        enterDelegate.onComplete(device);
                    } catch (Exception ex) {
                        logError("notifyDeviceEnteredIntentRegion.run", ex);
                    }
                });
            }
        } catch (Exception ex) {
            logError("notifyDeviceEnteredIntentRegion", ex);
        }
    }

    /**
     * Same pattern as the entry notification, using the exit delegate.
     */
    private void notifyDeviceExitedIntentRegion(TRDiscoveryRequest discoveryRequest, TRDevice device) {
        if (discoveryRequest == null) {
            return;
        }
        try {
            TRDiscoveryRequest.TRDeviceDelegate exitDelegate = discoveryRequest.getDeviceExitedIntentRegionDelegate();
            if (exitDelegate != null) {
                MainThreadExecutor.post(() -> {
                    try {
                        exitDelegate.onComplete(device);
                    } catch (Exception ex) {
                        logError("deviceExitedIntentRegion.run", ex);
                    }
                });
            }
        } catch (Exception ex) {
            logError("deviceExitedIntentRegion", ex);
        }
    }

    private void notifyNearbyDevicesChanged(TRDiscoveryRequest discoveryRequest, ArrayList<TRDevice> devices) {
        // Even with no request, a non-empty list cancels the no-device timer.
        if (discoveryRequest == null) {
            if (devices != null && devices.size() > 0) {
                cancelNoDeviceFoundTimer();
            }
            return;
        }
        try {
            final TRDiscoveryRequest.TRDiscoveryDelegate nearbyDevicesDelegate = discoveryRequest.getDelegate();
            if (nearbyDevicesDelegate != null) {
                // A null list becomes empty, so the delegate always receives a list.
                if (devices == null) {
                    devices = new ArrayList<>();
                }
                // Sorting and expansion happen before connecting, so quick connect and the
                // delegate see the same per-credential entries.
                final ArrayList<TRDevice> finalDevices = sortAndFilterDevices(discoveryRequest, devices);
                // Runs on the calling thread, before the list is posted to the main thread.
                connectQualifiedDevices(finalDevices);
                MainThreadExecutor.post(() -> {
                    try {
                        nearbyDevicesDelegate.nearbyDevicesChanged(finalDevices);
                    } catch (Exception ex) {
                        logError("notifyNearbyDeviceListChanged.run", ex);
                    }
                });
            }
        } catch (Exception ex) {
            logError("notifyNearbyDeviceListChanged", ex);
        } finally {
            // The timer is cancelled from the list as passed in, before expansion, so a device
            // dropped by permission filtering still cancels it.
            if (devices != null && devices.size() > 0) {
                cancelNoDeviceFoundTimer();
            }
        }
    }

    /**
     * Repeating tick that builds the in-range list from devicesBySerial and notifies the delegate
     * only when something changed. Ticks run one at a time under this object's monitor.
     */
    private void onDiscoveryUpdateTimer() {
        synchronized (DeviceScanner.this) {
            try {
                long timeSinceLastUpdate = timeSinceLastUpdate();
                // Ticks closer together than discoveryUpdateFrequency are skipped.
                if (timeSinceLastUpdate < discoveryUpdateFrequency) {
                    logVerbose("handleDiscoveryUpdateTimer", "Discovery update timer is firing too often! Frequency is " +
                            discoveryUpdateFrequency + ", and time since last fire was " + timeSinceLastUpdate);
                    return;
                }
                // The request is read once so the null check and the work below use the same
                // value.
                TRDiscoveryRequest currentDiscovery = discoveryRequest;
                if (currentDiscovery != null) {
                    logVerbose("handleDiscoveryUpdateTimer", "Time: " + DateFormatter.formatDefault(System.currentTimeMillis()));
                    TRError error = checkBluetoothError();
                    if (error != null) {
                        logVerbose("handleDiscoveryUpdateTimer", "Bluetooth error, stopping scan");
                        // A Bluetooth error on a tick ends discovery: fatal error first, then the
                        // full stop sequence.
                        notifyDiscoveryError(discoveryRequest, true, error);
                        stopDiscovery();
                        return;
                    }

                    boolean hasUpdates = false;
                    // Scan duration is used only in the log line below.
                    long scanDuration = System.currentTimeMillis() - scanStartTime;
                    StringBuilder msgBuilder = new StringBuilder();
                    msgBuilder.append("\n\n ***** Discovery Update Timer ***** ");
                    msgBuilder.append(String.format(Locale.US, "\n Last Update: %s, Scan Duration: %s", DateFormatter.formatDefault(lastUpdateTime), DateFormatter.formatDuration(scanDuration, false)));
                    ArrayList<TRDevice> updatedDevices = new ArrayList<>();

                    for (int i = 0; i < devicesBySerial.size(); i++) {
                        TRDevice device = (TRDevice) devicesBySerial.valueAt(i);
                        float secondsSinceLastUpdate = device.getSecondsSinceLastUpdate();
                        // Without a peripheral a device counts as disconnected, so only its age
                        // decides whether it is out of range.
                        UUPeripheral.ConnectionState connectionState = UUPeripheral.ConnectionState.Disconnected;
                        if (device.getPeripheral() != null) {
                            connectionState = device.getPeripheral().getConnectionState(context);
                        }
                        // Age counts only while disconnected: with a 10 s timeout, a disconnected
                        // device last updated 12.5 s ago is out of range, while a connected one is
                        // kept however old its update.
                        boolean outOfRange = (connectionState == UUPeripheral.ConnectionState.Disconnected && secondsSinceLastUpdate > outOfRangeTimeout);
                        // With a filter level of -90, an average of -95 drops the device from the
                        // list even if it updated recently.
                        boolean rssiBelowThreshold = (device.getAverageRssiOrMin() < rssiOutOfRangeFilterLevel);

                        msgBuilder.append(String.format(Locale.US, "\n %s, rssi: %d, %s, timeSinceUpdate: %.2f, outOfRange: %d, rssiBelowThreshold: %d, DoorOpen: %d, DoorUnlocked: %d, PrivacyBolt: %d, RTC Reset Required: %d",
                                device.getSerialNumber(), device.getAverageRssiOrMin(), connectionState.toString(), secondsSinceLastUpdate,
                                outOfRange ? 1 : 0, rssiBelowThreshold ? 1 : 0,
                                device.isDoorOpen() ? 1 : 0,
                                device.isDoorUnLocked() ? 1 : 0,
                                device.isPrivacyDeadboltSet() ? 1 : 0,
                                device.isRtcResetRequired() ? 1 : 0
                        ));

                        // Dropped devices stay in devicesBySerial; they are left out of this
                        // notification only.
                        if (!outOfRange && !rssiBelowThreshold) {
                            updatedDevices.add(device);
                        }
                        // A dropped device marks a change on every tick while it stays dropped, so
                        // the delegate is notified each tick until it returns or is removed.
                        if (outOfRange || rssiBelowThreshold || (device.lastUpdatedOrZero() > lastUpdateTime)) {
                            hasUpdates = true;
                        }
                    }

                    // For example, 3 devices last time and 2 now forces a notification even if no
                    // device updated.
                    if (lastDeviceCount != updatedDevices.size()) {
                        // The number of devices in range has changed since the last notification,
                        // so the client is notified regardless.
                        logVerbose("handleDiscoveryUpdateTimer", "Device count changed from last update, triggering notify to UI");
                        hasUpdates = true;
                    }

                    msgBuilder.append(String.format(Locale.US, "\n %sChanges since last update", hasUpdates ? "" : "No "));
                    logVerbose("handleDiscoveryUpdateTimer", "\n\n" + msgBuilder.toString() + "\n\n");

                    if (hasUpdates) {
                        // The timestamp is taken before notifying, so devices updated after this
                        // moment count as changes on the next tick.
                        lastUpdateTime = System.currentTimeMillis();
                        lastDeviceCount = updatedDevices.size();
                        notifyNearbyDevicesChanged(discoveryRequest, updatedDevices);
                    }
                }

            } catch (Exception ex) {
                logError("handleDiscoveryUpdateTimer", ex);
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // Timer management.
    //----------------------------------------------------------------------------------------------

    private void startDiscoveryUpdateTimer() {
        // Any running update timer is cancelled first, so only one runs under this id.
        cancelDiscoveryUpdateTimer();
        // With the start reset to 0, the elapsed time measured in timeSinceLastUpdate is the full
        // epoch time, so the frequency guard never skips a tick.
        this.lastDiscoveryUpdateStart = 0;   // fire right away
        // Scheduled with the period discoveryUpdateFrequency, read when the timer is created.
        UUTimer timer = new UUTimer("TRDeviceScanner.DiscoveryUpdateTimerId", this.discoveryUpdateFrequency, true, null, (t, arg) -> {
            onDiscoveryUpdateTimer();
        });
        timer.start();
    }

    private void cancelDiscoveryUpdateTimer() {
        UUTimer.cancelTimer("TRDeviceScanner.DiscoveryUpdateTimerId");
    }

    /**
     * Measured from lastDiscoveryUpdateStart, which startDiscoveryUpdateTimer resets to 0.
     */
    private long timeSinceLastUpdate() {
        return System.currentTimeMillis() - this.lastDiscoveryUpdateStart;
    }

    private void startNoDeviceFoundTimer() {
        // The timeout is in seconds, so 15 becomes 15000 ms; the callback reads discoveryRequest
        // when it fires and does nothing once discovery has stopped.
        UUTimer.startTimer("Discovery_NoDeviceFoundTimer", this.noDeviceFoundTimeout * 1000L, null, (t, arg) -> {
            notifyNoDevicesFound(discoveryRequest);
        });
    }

    /**
     * Tells the request's internal stop listener that no device was reported in time; runs on the
     * timer's thread.
     */
    private void notifyNoDevicesFound(TRDiscoveryRequest discoveryRequest) {
        if (discoveryRequest == null) {
            return;
        }
        try {
            TRDiscoveryRequest.ScanStopListener  listener = discoveryRequest.scanStopCallback;
            if (listener != null) {
                listener.onScanStopped();
            }
        } catch (Exception ex) {
            logError("notifyNoDevicesFound", ex);
        }
    }

    private void cancelNoDeviceFoundTimer() {
        UUTimer.cancelTimer("Discovery_NoDeviceFoundTimer");
    }

    /**
     * Runs 30 s after the app goes to the background; if discovery is active but the scanner is
     * not scanning, pause and resume let startScanning choose a passive scan.
     */
    private void startPassiveSwitchTimer() {
        UUTimer.startTimer("PassiveScanningSwitch_TimerID", 30000L, null, (t, arg) -> {
            if (discoveryRequest != null && !bluetoothScanner.isScanning()) {
                pauseDiscovery();
                resumeDiscovery();
            }
        });
    }

    private void cancelPassiveSwitchTimer() {
        UUTimer.cancelTimer("PassiveScanningSwitch_TimerID");
    }

    //----------------------------------------------------------------------------------------------
    // Scan management.
    //----------------------------------------------------------------------------------------------

    private boolean canScanNow() {
        // False only in the background while passive scanning is active; then checkBluetoothError
        // skips the Bluetooth check.
        return TRAppLifecycleObserver.getAppState() == AppState.Foreground || !TRFramework.isPassiveScanningActive();
    }

    private long timeUntilScanRestart() {
        // Remaining watchdog time: with a 10000 ms timeout and a scan started 4000 ms ago, 6000 ms
        // remain; before any scan the full timeout is returned.
        long timeSinceLastStartScan = this.lastScanStartTime == 0 ? 0 : System.currentTimeMillis() - this.lastScanStartTime;
        return scanRestartTimeout - timeSinceLastStartScan;
    }

    /**
     * True when the last scan started less than 6 seconds ago; the time since the last beacon is
     * only logged.
     */
    private boolean isScanningTooOften() {
        boolean tooFrequently = false;
        long timeSinceLastStartScan = 0;
        if (this.lastScanStartTime != 0) {
            timeSinceLastStartScan = System.currentTimeMillis() - this.lastScanStartTime;
            if (timeSinceLastStartScan < 6 * 1000L) {
                logVerbose("executeScan", " ****** WARNING! We might be scanning too often!!! ****** ");
                tooFrequently = true;
            }
        }
        long timeSinceLastBeacon = 0;
        if (this.lastBeaconTime != 0) {
            timeSinceLastBeacon = System.currentTimeMillis() - this.lastBeaconTime;
        }
        logVerbose("isScanningTooOften", tooFrequently + ", timeSinceLastStartScan: " + timeSinceLastStartScan + ", timeSinceLastBeacon: " + timeSinceLastBeacon);
        return tooFrequently;
    }

    private void startActiveScanning() {
        log("startActiveScanning", "Starting active scan");
        // A new ScanCallback2 is created on each start, and this object is passed as the listener
        // that receives onPeripheralFound.
        bluetoothScanner.startScanning(new ScanCallback2(), this.serviceUuids, this.scanSettings, this.peripheralFilters, this);
    }

    private void startPassiveBackgroundScanning() {
        log("startPassiveBackgroundScanning", "Starting passive background scan");
        // Results from this scan are delivered through DKPassiveScanReceiver, using the same
        // filters, settings and service UUIDs as the active scan.
        bluetoothScanner.startPendingIntentScanning(DKPassiveScanReceiver.class, this.context, new ScanCallback2(), this.serviceUuids, this.scanSettings, this.peripheralFilters, this);
    }

    private void startScanning() {
        // Passive scanning is used only when startDiscovery allowed it and the app is not in the
        // foreground.
        if (backgroundScanAllowed && TRAppLifecycleObserver.getAppState() != AppState.Foreground) {
            startPassiveBackgroundScanning();
        } else {
            startActiveScanning();
        }
    }

    private void buildScanData(TRDiscoveryRequest discoveryRequest) {
        // The list holds RssiFilter then CredentialFilter; with a null request only
        // CredentialFilter is added, and settings and UUIDs stay null.
        this.peripheralFilters = new ArrayList<>();
        if (discoveryRequest != null) {
            this.peripheralFilters.add(new RssiFilter(discoveryRequest));
        }
        this.peripheralFilters.add(new CredentialFilter());
        this.scanSettings = null;
        if (discoveryRequest != null) {
            this.scanSettings = discoveryRequest.getScanSettings();
        }
        this.serviceUuids = null;
        if (discoveryRequest != null) {
            // A single service UUID limits scanning to broker advertisements.
            this.serviceUuids = new UUID[1];
            this.serviceUuids[0] = BleUuids.ServiceUuid;
        }
    }

    private void scheduleScanRestart() {
        scheduleScanRestartIn(this.scanRestartTimeout);
    }

    private void scheduleScanRestartIn(long millisecondsInFuture) {
        kickScanRestartTimer(millisecondsInFuture, false);
    }

    private void kickScanRestartTimer(long timeout, boolean isForced) {
        // Ordinary kicks are skipped while passive scanning, so the watchdog does not restart a
        // background scan; forced kicks from executeScan's throttling still schedule.
        if (isForced == false && bluetoothScanner.isPassiveScanning()) {
            return;
        }

        if (this.discoveryRequest == null) {
            // discovery request is null if scan is stopped.
            logVerbose("kickScanRestartTimer", "Scan has been stopped, do not kick scan timer.");
            return;
        }

        // Both clocks are captured only to log how far the actual fire time drifts from the
        // requested delay.
        long timeSinceEpochMillis = System.currentTimeMillis();
        long nanoTime = System.nanoTime();
        logVerbose("kickScanRestartTimer", "Kicking scan restart timer to fire in: " + timeout + " millis.");
        UUTimer.startTimer("TRDeviceScanner.ScanRestartTimerId", timeout, null, (t, arg) -> {
            long delta = System.currentTimeMillis() - timeSinceEpochMillis;
            logVerbose("kickScanRestartTimer.onTimer", "Timer fired in " + delta + " millis. Delta from desired fire time: " + (timeout - delta) + " millis., nanoDiff: " + (System.nanoTime() - nanoTime));
            restartScan();
        });
    }

    private void cancelScanRestartTimer() {
        UUTimer.cancelTimer("TRDeviceScanner.ScanRestartTimerId");
    }

    /**
     * Watchdog action: stops the scanner, checks Bluetooth, and starts again unless the last start
     * was too recent.
     */
    private void restartScan() {
        try {
            if (this.discoveryRequest == null) {
                // discovery request is null if scan is stopped
                logVerbose("restartScan", "Scan has been stopped, do not restart it.");
                return;
            }
            // we want to stop and restart the scan.
            bluetoothScanner.stopScanning();
            TRError error = checkBluetoothError();
            if (error != null) {
                logVerbose("restartScan", "Bluetooth error, stopping scan");
                notifyDiscoveryError(discoveryRequest, true, error);
                stopDiscovery();
                return;
            }
            if (isScanningTooOften()) {
                // Instead of scanning, the restart is moved to the rest of the watchdog timeout.
                scheduleScanRestartIn(timeUntilScanRestart());
                return;
            }
            executeScan("restartScan");
        } catch (Exception ex) {
            logError("restartScan", ex);
        }
    }

    /**
     * Counts scan starts in a 30 second window and refuses to start a fifth one inside the window,
     * reporting a non-fatal error and scheduling a forced restart instead.
     */
    private void executeScan(String caller) {
        // Recorded before the throttle check, so a refused attempt still counts as the last scan
        // start.
        this.lastScanStartTime = System.currentTimeMillis();
        log("executeScan", "Start Scanning Now from: " + caller);

        // First call opens a window with count 1; later calls within 30 s add 1, and a call after
        // 30 s opens a new window. Starts at 0, 5, 10, 15 and 20 s reach 5 on the fifth call.
        if (this.scanCheckCount == 0) {
            this.scanCheckStartTime = System.currentTimeMillis();
            this.scanCheckCount = 1;
        } else if ((System.currentTimeMillis() - this.scanCheckStartTime) < 30 * 1000L) {
            this.scanCheckCount++;
        } else {
            this.scanCheckStartTime = System.currentTimeMillis();
            this.scanCheckCount = 1;
        }

        logVerbose("executeScan", "ScanCheckCount: " + this.scanCheckCount + ", ScanCheckStartTime: " + TimeFormatter.formatIsoLocal(scanCheckStartTime));

        if (this.scanCheckCount >= 5) {
            logVerbose("executeScan", "WARNING - System is not scanning!!!");
            // Delay runs to the window's end plus one second: window opened at 0 and now at 20 s
            // gives 30 - 20 + 1 = 11 s, i.e. 11000 ms, so the retry lands in a new window with
            // count 1.
            long delay = (this.scanCheckStartTime + (30 * 1000L)) - System.currentTimeMillis() + 1000L;
            TRError error = new TRError(TRFrameworkError.TRFrameworkErrorScanningTooFrequently);
            error.setRecoverySuggestion("Scanning too frequently, scan will automatically resume in " + delay + " milliseconds.");
            notifyDiscoveryError(discoveryRequest, false, error);
            // Forced so the restart is scheduled even while the scanner reports passive scanning.
            kickScanRestartTimer(delay, true);
            return;
        }
        startScanning();
    }

    //----------------------------------------------------------------------------------------------
    // Pin code management.
    //----------------------------------------------------------------------------------------------

    private String getPinCode() {
        // Null when there is no discovery or the request has no pin; connectQualifiedDevices then
        // skips authentication.
        TRDiscoveryRequest discoverRequest = this.discoveryRequest;
        if (discoverRequest != null) {
            return discoverRequest.getPinCodeForAuthentication();
        }
        return null;
    }

    //----------------------------------------------------------------------------------------------
    // Broker to TRDevice bookeeping.
    //----------------------------------------------------------------------------------------------

    private boolean hasCredentials(BrokerPeripheral brokerPeripheral) {
        // Null peripherals have no credentials; otherwise the answer is cached per module serial
        // after the first lookup.
        if (brokerPeripheral == null) {
            return false;
        }
        Boolean result = (Boolean) this.credentialCheckCache.get(brokerPeripheral.getModuleSerial());
        if (result == null) {
            ArrayList<CookieRecord> cookies = this.getSystemAuthIds(brokerPeripheral);
            // Any cookie at all counts, whether device or owner permission.
            result = cookies != null && cookies.size() > 0;
            this.credentialCheckCache.put(brokerPeripheral.getModuleSerial(), result);
        }

        return result;
    }

    private boolean hasSystemAuthCookie2(long systemAuthId) {
        // Both true and false database answers are cached per system code until the next clear.
        Boolean hasCookie = (Boolean) systemAuthCookieCache.get(systemAuthId);
        if (hasCookie == null) {
            hasCookie = TRDatabase.sharedInstance().hasSystemAuthCookie(systemAuthId);
            systemAuthCookieCache.put(systemAuthId, hasCookie);
        }
        return hasCookie;
    }

    private ArrayList<CookieRecord> getSystemAuthIds(BrokerPeripheral brokerPeripheral) {
        if (brokerPeripheral == null) {
            return null;
        }
        // The module serial keys the cache and device permission lookups, while the system code
        // selects owner permissions.
        long serial = brokerPeripheral.getModuleSerial();
        long systemAuthId = brokerPeripheral.getSystemCode();
        ArrayList<CookieRecord> systemAuthIds = null;
        // A cached list, including an empty one, is returned as is.
        systemAuthIds = (ArrayList<CookieRecord>) this.credentialCache.get(serial);
        if (systemAuthIds != null) {
            return systemAuthIds;
        }
        systemAuthIds = new ArrayList<CookieRecord>();
        ArrayList<CookieRecord> authIds = null;
        // New brokers read protobuf cookies and older ones legacy cookies, for both device and
        // owner permissions.
        if (brokerPeripheral.isNewBroker()) {
            authIds = TRDataCache.getInstance().getProtobufDevicePermissionCookies(serial);
        } else {
            authIds = TRDataCache.getInstance().getLegacyDevicePermissionCookies(serial);
        }
        if (authIds != null) {
            systemAuthIds.addAll(authIds);
        }
        // Include permissions
        if (includeOwnerPermissions) {
            ArrayList<CookieRecord> perms = null;
            if (brokerPeripheral.isNewBroker()) {
                perms = TRDataCache.getInstance().getProtobufOwnerPermissionCookies(systemAuthId);
            } else {
                perms = TRDataCache.getInstance().getLegacyOwnerPermissionCookies(systemAuthId);
            }
            if (perms != null) {
                systemAuthIds.addAll(perms);
            }
        }

        // Caching
        this.credentialCache.put(serial, systemAuthIds);
        return systemAuthIds;
    }

    /**
     * Turns each device into one entry per credential cookie record; devices without records are
     * kept as they are only when the request does not filter by permission. The result keeps the
     * input order.
     */
    private ArrayList<TRDevice> expandDevices(TRDiscoveryRequest discoveryRequest, ArrayList<TRDevice> devices) {
        ArrayList<TRDevice> expandedDevices = new ArrayList<>();
        for (TRDevice device : devices) {
            ArrayList<CookieRecord> systemAuthIds = getSystemAuthIds(device.getPeripheral());
            // The tethering id is reset on every pass, so a device whose extras were removed loses
            // its old token.
            DeviceExtras extras = DeviceExtras.get(device);
            if (extras != null) {
                device.tetheringId = extras.token;
            } else {
                device.tetheringId = null;
            }

            // Flags are combined across all records: with one device-key cookie and one owner-key
            // cookie, both resulting entries report both permissions.
            if (systemAuthIds != null && systemAuthIds.size() > 0) {
                boolean anyHasDeviceKey = false;
                boolean anyHasOwnerKey = false;
                for (CookieRecord systemAuthRecord : systemAuthIds) {
                    if (systemAuthRecord.hasKeyDevicePermission()) {
                        anyHasDeviceKey = true;
                    }
                    if (systemAuthRecord.hasKeyOwnerPermission()) {
                        anyHasOwnerKey = true;
                    }
                }

                // One device entry per credential record.
                for (CookieRecord systemAuthRecord : systemAuthIds) {
                    // Each entry is built from its own cookie record, then given the source
                    // device's state.
                    TRDevice d = new TRDevice();
                    d.update(device.getPeripheral(), systemAuthRecord, discoveryRequest);
                    d.copyFrom(device);
                    d.setHasKeyDevicePermission(anyHasDeviceKey);
                    d.setHasKeyOwnerPermission(anyHasOwnerKey);
                    expandedDevices.add(d);
                }
            } else if (!discoveryRequest.getFilterByPermission()) {
                expandedDevices.add(device);
            }
        }
        return expandedDevices;
    }

    private TRError checkBluetoothError() {
        // Bluetooth state is checked only when scanning is allowed right now.
        if (canScanNow()) {
            return TRError.checkBluetoothState(context);
        }
        return null;
    }

    /**
     * Scanner filter on signal strength; the level is taken from the request once, when
     * buildScanData creates the filter.
     */
    private static class RssiFilter implements UUPeripheralFilter {
        private final int rssiFilterLevel;

        RssiFilter(TRDiscoveryRequest discoveryRequest) {
            this.rssiFilterLevel = discoveryRequest.getRssiFilterLevel();
        }

        @Override
        public Result a(UUPeripheral peripheral) {
            // Only RSSI strictly above the level is discovered: with level -80, -79 passes and -80
            // is ignored this once, so a later stronger advertisement can still pass.
            return ((peripheral.getRssi() > rssiFilterLevel) ? Result.Discover : Result.IgnoreOnce);
        }
    }


    /**
     * Inner class because it reads filterByPermission and the credential caches of the enclosing
     * scanner.
     */
    private class CredentialFilter implements UUPeripheralFilter {
        @Override
        public Result a(UUPeripheral peripheral) {
            // Anything that is not a BrokerPeripheral falls through to IgnoreForever at the end.
            if (peripheral instanceof BrokerPeripheral) {
                BrokerPeripheral brokerPeripheral = (BrokerPeripheral) peripheral;
                if (!brokerPeripheral.isValidAdvertisement()) {
                    // Invalid advertisement packet.
                    return Result.IgnoreForever;
                }

                // Logging happens before the credential check, so valid beacons are logged even
                // from devices the filter then rejects.
                logBeacon2(brokerPeripheral);
                boolean hasCredentials = hasCredentials(brokerPeripheral);
                // With filtering on, devices without credentials are ignored for good; with it
                // off, every valid broker advertisement is discovered.
                if (filterByPermission) {
                    if (hasCredentials == false) {
                        log("handlePeripheralFound", "Found no credential for device " + peripheral.getAddress() + ", " + peripheral.getName());
                        return Result.IgnoreForever;
                    } else {
                        // if partial beacon, fill in system code so we can process them
                        if (brokerPeripheral.isFullBeacon() == false) {
                            // The code for partial beacons comes from the owner lookup, so the
                            // system auth cookie check below uses a real code.
                            Long systemCode = lookupSystemCode(brokerPeripheral.getModuleSerial());
                            if (systemCode != null) {
                                brokerPeripheral.setSystemCode(systemCode);
                            }
                        }
                        // Check for the system auth cookie
                        if (brokerPeripheral.isNewBroker() == false) {
                            // check for the system auth cookie only for old broker
                            boolean hasAuthCookie = hasSystemAuthCookie2(brokerPeripheral.getSystemCode());
                            if (hasAuthCookie == false) {
                                log("handlePeripheralFound", "Found no system auth cookie for device " + peripheral.getAddress() + ", " + peripheral.getName());
                                return Result.IgnoreForever;
                            }
                        }
                        // New brokers with credentials pass without a system auth cookie check.
                        return Result.Discover;
                    }
                }

                // filtering by permissions is off.
                return Result.Discover;
            }

            return Result.IgnoreForever;
        }
    }

    void startRssiPolling(TRBrokerSession session) {
        // Polls the session's peripheral at the update frequency and feeds each result through
        // handlePeripheralFound with false, so lastBeaconTime stays scanner-only.
        session.readPeripheralData(this.context, discoveryUpdateFrequency, (device) -> {
            // If discovery has ended by the time RSSI poll is complete then ignore.
            if (discoveryRequest == null) {
                logVerbose("rssiPolling.tick", "No active discovery, ignore RSSI poll result");
                // A poll result after discovery stopped disconnects the session instead of
                // updating devices.
                session.disconnectPeripheral();
                return;
            }

            UUPeripheral.ConnectionState state = device.getConnectionState(context);
            logVerbose("rssiPolling.tick", "Device: " + device.getAddress() + ", connection state: " + state);
            handlePeripheralFound((BrokerPeripheral) device, false);
        });
    }

    private void startRssiPollingForAll() {
        // Used on start and resume so every registered session keeps polling during discovery.
        ArrayList<TRBrokerSession> allSessions = SessionRegistry.allSessions();
        for (TRBrokerSession session : allSessions) {
            startRssiPolling(session);
        }
    }

    private void connectQualifiedDevices(ArrayList<TRDevice> devices) {
        // Authentication takes precedence: a device that qualifies for both is only authenticated.
        if (sessionOptions != null) {
            for (TRDevice device : devices) {
                if (shouldAuthenticateDevice(device)) {
                    // A pin code is required to authenticate.
                    String keycardPin = getPinCode();
                    // Without a pin the device is skipped for authentication and is not tried for
                    // a plain connection either.
                    if (keycardPin != null) {
                        // Each device gets its own copy of the session options, so one device's
                        // request is not shared with another session.
                        SessionConfig  authSession = this.sessionOptions.copy();
                        authSession.device = device;
                        authSession.operationRequest = new DKOperationRequest(authSession.device, DKOperationAuthentication.userPin(keycardPin));
                        TRBrokerSession.startAuthentication(this, authSession);
                    } else {
                        logVerbose("processQuickConnectLogic", "Null pin code, cannot authenticate with %s - %s", device.getSerialNumber(), device.getDeviceName());
                    }
                } else if (shouldConnectDevice(device)) {
                    SessionConfig  connectSession = this.sessionOptions.copy();
                    connectSession.device = device;
                    connectSession.operationRequest = new DKOperationRequest(connectSession.device);
                    TRBrokerSession.startConnection(this, connectSession);
                }
            }
        } else {
            logVerbose("processQuickLogic", "Broker session options are null, unable to perform quick connect or quick auth");
        }
    }

    private ArrayList<TRDevice> sortAndFilterDevices(TRDiscoveryRequest discoveryRequest, ArrayList<TRDevice> devices) {
        // Sorts the caller's list in place by RSSI, then expands it; expansion preserves that
        // order, with a device's credential entries kept together.
        devices.sort(TRDevice.getRssiComparator(false));
        devices = expandDevices(discoveryRequest, devices);
        return devices;
    }

    private void handlePeripheralFound(BrokerPeripheral brokerPeripheral, boolean loggedInsideFilter) {
        // Only scanner-delivered beacons update lastBeaconTime.
        if (loggedInsideFilter) {
            lastBeaconTime = System.currentTimeMillis();
        }
        logVerbose("handlePeripheralFound", "Got beacon from: " + brokerPeripheral.toString() + ", appState: " + TRAppLifecycleObserver.getAppStateName() + ", isLocked: " + TRAppLifecycleObserver.isDeviceLocked());
        boolean fullBeacon = brokerPeripheral.isFullBeacon();
        TRDevice existingDevice = (TRDevice) devicesBySerial.get(brokerPeripheral.getModuleSerial());
        // A partial beacon for an unknown device carries too little to build a device from, but it
        // still kicks the restart watchdog.
        if (existingDevice == null && fullBeacon == false) {
            // We have no device, and we have a partial beacon, so there is nothing we can do, so return
            log("handlePeripheralFound", "Received a partial beacon for device " + brokerPeripheral.getAddress() + ", " + brokerPeripheral.getName());
            scheduleScanRestart();
            return;
        }
        boolean newDevice = (existingDevice == null);
        TRDevice device = (newDevice ? new TRDevice() : existingDevice);
        TRDiscoveryRequest discoveryRequest = this.discoveryRequest;
        if (discoveryRequest != null) {
            int rssiGate = discoveryRequest.getRssiFilterLevel();
            // The gate applies only to new devices: with a gate of -85, a new device at -90 is
            // ignored, while a known device at -90 keeps updating.
            if (newDevice && (brokerPeripheral.getRssi() < rssiGate)) {
                // New devices whose beacons do not pass the rssi gate are not added.
                logVerbose("handlePeripheralFound", "New beacon from device " + device.getSerialNumber() + " not above RSSI threshold, ignoring");
                return;
            }
            // No cookie record is given here; per-credential entries are built later by
            // expandDevices.
            device.update(brokerPeripheral, null, this.discoveryRequest);
            // Keyed by the device's serial after the update, so a new device is keyed by the
            // serial from its beacon.
            devicesBySerial.put(device.getSerialNumberAsLong(), device);

            scheduleScanRestart();

            notifyIntentRegionChanges(device);
        }
    }

    //----------------------------------------------------------------------------------------------
    // Logging,
    //----------------------------------------------------------------------------------------------

    private void markBeaconLogged(BrokerPeripheral brokerPeripheral) {
        // Guarded by the list so add and contains calls from different threads do not interleave.
        synchronized (loggedBeaconIds) {
            loggedBeaconIds.add(brokerPeripheral.getAddress());
        }
    }

    private boolean wasBeaconLogged(BrokerPeripheral brokerPeripheral) {
        synchronized (loggedBeaconIds) {
            return loggedBeaconIds.contains(brokerPeripheral.getAddress());
        }
    }

    private void logBeacon2(BrokerPeripheral brokerPeripheral) {
        // Needs both the BeaconLogging feature and a mode other than Off.
        if (beaconLoggingEnabled == false || beaconLoggingMode == TRBeaconLoggingMode.Off) {
            return;
        }

        // All logs every beacon; First logs an address once per discovery, since startDiscovery
        // clears the list.
        if (beaconLoggingMode == TRBeaconLoggingMode.All ||
                (beaconLoggingMode == TRBeaconLoggingMode.First && !wasBeaconLogged(brokerPeripheral))) {
            markBeaconLogged(brokerPeripheral);

            BeaconEntry beacon = new BeaconEntry(brokerPeripheral);
            beacon.setScanId(this.scanId);
            beacon.setVersionString(this.versionString);
            beacon.setClientAppId(clientAppId);
            beacon.setClientAppVersion(clientAppVersion);
            TRDatabase.sharedInstance().logBeacon(beacon);
        }
    }

    private void notifyIntentRegionChanges(TRDevice device) {
        // Each delegate is only told when it exists and the device reports the matching region
        // change.
        if (discoveryRequest != null) {
            TRDiscoveryRequest.TRDeviceDelegate delegate1 = discoveryRequest.getDeviceEnteredIntentRegionDelegate();
            boolean shouldNotifyEntry = (delegate1 != null && device.getDidEnterIntentRegion());
            TRDiscoveryRequest.TRDeviceDelegate delegate2 = discoveryRequest.getDeviceExitedIntentRegionDelegate();
            boolean shouldNotifyExit = (delegate2 != null && device.getDidExitIntentRegion());
            if (shouldNotifyEntry || shouldNotifyExit) {
                ArrayList<TRDevice> deviceList = new ArrayList<>();
                deviceList.add(device);
                // The device is expanded so each credential entry gets its own callback; with
                // permission filtering and no credentials, nothing is sent.
                deviceList = expandDevices(discoveryRequest, deviceList);
                if (deviceList != null) {
                    for (TRDevice expandedDevice : deviceList) {
                        if (shouldNotifyEntry) {
                            notifyDeviceEnteredIntentRegion(discoveryRequest, expandedDevice);
                        }
                        if (shouldNotifyExit) {
                            notifyDeviceExitedIntentRegion(discoveryRequest, expandedDevice);
                        }
                    }
                }
            }
        }
    }


    /**
     * Interrupts unlocked sessions for the given serial that are authenticating or authenticated;
     * serials are matched ignoring case.
     */
    private void interruptSessionsForDevice(String serialNumber) {
        try {
            ArrayList<TRBrokerSession> allSessions = SessionRegistry.allSessions();
            for (TRBrokerSession session : allSessions) {
                TRDevice device = session.getDevice();
                if (device == null) {
                    continue;
                }
                // A session whose device has a null serial would throw here; the catch below keeps
                // the remaining loop from escaping.
                if (!device.getSerialNumber().equalsIgnoreCase(serialNumber)) {
                    continue;
                }
                if (!session.isSessionLocked() && (
                        session.state == ConnectionMode.Authenticating ||
                                session.state == ConnectionMode.Authenticated)) {
                    logVerbose("interruptSession", "Interrupting session %s - %s", device.getSerialNumber(), device.getDeviceName());
                    session.interruptSession((kss) -> {
                        logVerbose("interruptSession", "Session interrupt done for %s - %s", device.getSerialNumber(), device.getDeviceName());
                        // Once the interrupt finishes, the serial is no longer ignored, so the
                        // device can be connected again.
                        ignoredSerials.remove(device.getSerialNumber());
                    });
                }
            }
        } catch (Exception ex) {
            logError("closeAllAuthenticatedSessions", ex);
        }
    }

    /**
     * Used by both stop and pause; sessions stay registered, so RSSI polling can start again on
     * resume.
     */
    private void disconnectAllSessions() {
        ArrayList<TRBrokerSession> allSessions = SessionRegistry.allSessions();
        for (TRBrokerSession s : allSessions) {
            s.disconnectPeripheral();
        }
    }

    /**
     * Forwards to the framework's debug log with this class as the source.
     */
    private static void log(String function_name, String str, Object... params) {
        TRFramework.logFrameworkDebug(DeviceScanner.class, function_name, str, params);
    }

    private static void logError(String function_name, Exception ex) {
        // Exceptions are intentionally not logged.
    }

    private static void logVerbose(String function_name, String str, Object... params) {
        // Verbose logging is disabled.
    }
}
