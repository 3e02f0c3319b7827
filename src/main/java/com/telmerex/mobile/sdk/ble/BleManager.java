/*
 * Coordinates Bluetooth LE for the SDK. start builds a BleController, a BleServiceManager queue of
 * services, a ConnectionManager, an advertiser and a scanner, then registers for adapter state
 * broadcasts. Each adapter state becomes a hardware state, and updateHwState turns the relevant
 * ones into a role state sent to both roles through BleCallback. Services are added, enabled or
 * disabled on the queue, and syncRole then starts or stops advertising or scanning depending on
 * whether that role still has an enabled service. Reads and writes from connected readers go
 * through each reader's DualBuffer, and start must run first because it sets every field the other
 * methods use.
 */
package com.telmerex.mobile.sdk.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.util.SparseArray;

import com.telmerex.mobile.sdk.bluetooth.BluetoothReader;
import com.telmerex.mobile.sdk.bluetooth.DualBuffer;
import com.telmerex.mobile.sdk.ble2.AdvertiseListener;
import com.telmerex.mobile.sdk.ble2.BleAdvertiser;
import com.telmerex.mobile.sdk.ble2.BleScanner;
import com.telmerex.mobile.sdk.ble2.ScanListener;
import com.telmerex.mobile.sdk.ble3.BleServiceConfig;
import com.telmerex.mobile.sdk.ble3.BleServiceManager;
import com.telmerex.mobile.sdk.ble4.BleConnectionError;
import com.telmerex.mobile.sdk.ble4.BleHwState;
import com.telmerex.mobile.sdk.ble4.BleLibState;
import com.telmerex.mobile.sdk.ble4.BleServiceState;
import com.telmerex.mobile.sdk.plugin2.AddressingMode2;
import com.telmerex.mobile.sdk.plugin2.PluginConnectionError;
import com.telmerex.mobile.sdk.plugin2.PluginException;
import com.telmerex.mobile.sdk.plugin2.PluginInterface;
import com.telmerex.mobile.sdk.connection.ConnectionManager;
import com.telmerex.mobile.sdk.connection.SessionListener;
import com.telmerex.mobile.sdk.controller.BleController;
import com.telmerex.mobile.sdk.controller.StateListener;

import java.util.UUID;

public class BleManager implements StateListener, SessionListener, AdvertiseListener, ScanListener {
    private BluetoothAdapter bleAdapter;
    private BluetoothManager bleManager;
    private UUID central_uuid;
    private UUID peripheral_uuid;
    private UUID service_uuid;
    private boolean ble_supported;
    /**
     * Holds start's keep_off argument; when true, BLE counts as supported without the system
     * feature, and the hardware state is forced to Off instead of being read from the adapter.
     */
    private boolean init_on;
    private BleServiceManager serviceQueue;
    private Context context;
    private BleCallback callback;
    private BleController ble_controller;
    /**
     * Set to 3 in start and passed only to the advertiser.
     */
    private int max_connections;
    private ConnectionManager connMgr;
    private BleAdvertiser advertiser;
    private BleScanner scanner;
    private BleHwState ble_state;
    /**
     * Last adapter state handled; start seeds it with a value no adapter state equals, so the
     * first onAdapterStateChanged always goes on to the switch.
     */
    private int adapterState; /* Values of BluetoothAdapter.EXTRA_STATE */

    /* Broadcast receiver for changes to the Bluetooth state. */
    private final BroadcastReceiver stateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Null intents, null actions and any action other than ACTION_STATE_CHANGED are
            // ignored; the new state is read from the adapter, not from the intent extras.
            if (intent != null) {
                String action = intent.getAction();
                if (action != null) {
                    if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
                        onAdapterStateChanged();
                }
            }
        }
    };

    /* Called by the broadcast receiver when the adapter state changes. */
    private void onAdapterStateChanged() {
        int nextAdapterState = bleAdapter.getState();
        // Repeated broadcasts, or a broadcast matching the state read in start, end here without
        // notifying anyone again.
        if (nextAdapterState == adapterState)
            return; // state already handled
        else
            adapterState = nextAdapterState;

        switch (adapterState) {
            case BluetoothAdapter.STATE_TURNING_ON:
                updateHwState(BleHwState.TurningOn);
                break;

            // The hardware state is set to On first so that isPoweredOn inside resumeAdvertising
            // passes.
            case BluetoothAdapter.STATE_ON:
                updateHwState(BleHwState.On);
                resumeAdvertising();
                break;

            case BluetoothAdapter.STATE_TURNING_OFF:
                updateHwState(BleHwState.TurningOff);
                break;

            // Services are disabled and both roles synced before updateHwState(Off) calls
            // ble_controller.reset(), so the stop calls in syncRole happen before the reset.
            case BluetoothAdapter.STATE_OFF:
                teardownServices();
                updateHwState(BleHwState.Off);
                break;

            // Any other value reports Unknown, which updateHwState does not forward to the roles.
            default:
                updateHwState(BleHwState.Unknown);
                break;
        }
    }

    /* Resumes the queued services once Bluetooth is on. */
    private void resumeAdvertising() {
        // If Bluetooth is not On or the controller is not ready, pending services stay queued
        // until a later STATE_ON runs this again.
        if (!isPoweredOn())
            return;

        if (!ble_controller.isReady())
            return;

        serviceQueue.resumePendingServices();
    }

    /* Initialises UUIDs needed for controlling the stack. */
    private void initUuids() {
        // Both role UUIDs use project id 0 in ProjectIdMode; the peripheral one goes to the
        // advertiser, and the central one, with service_uuid, goes to the scanner.
        central_uuid = BleServiceConfig.buildServiceUuid(0L, PluginInterface.BLE_Central, AddressingMode2.ProjectIdMode);
        service_uuid = uuidFromShort(0xFD17);
        peripheral_uuid = BleServiceConfig.buildServiceUuid(0L, PluginInterface.BLE_Peripheral, AddressingMode2.ProjectIdMode);
    }

    /* Returns true when BLE is supported; else false. */
    private boolean isBleSupported() {
        PackageManager packageManager = context.getPackageManager();
        boolean ble_enabled = packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        if (!ble_enabled) {
            // With keep_off set, a missing system feature is overridden and BLE is treated as
            // supported.
            if (init_on)
                ble_enabled = true;
        }
        return ble_enabled;
    }

    /* Returns true when Bluetooth hardware is turned on; else false. */
    private boolean isPoweredOn() {
        return ble_state == BleHwState.On;
    }

    /* Pauses the services and updates both roles. */
    private void pauseServices() {
        // After reconnectEnabled on the queue, each role is synced, so advertising or scanning
        // stops for any role left without an enabled service.
        serviceQueue.reconnectEnabled();
        syncRole(PluginInterface.BLE_Peripheral);
        syncRole(PluginInterface.BLE_Central);
    }

    /* Clears the services and updates both roles. */
    private void teardownServices() {
        serviceQueue.disableAll();
        syncRole(PluginInterface.BLE_Peripheral);
        syncRole(PluginInterface.BLE_Central);
    }

    /* Returns true when the requested role is activated and operational; else false. */
    public boolean isRoleActive(PluginInterface rading_peripheral_role) {
        // Unsupported BLE returns false for every role; otherwise the peripheral role asks the
        // advertiser and the central role asks the scanner, and any other role value is false.
        if (!ble_supported)
            return false;

        switch (rading_peripheral_role) {
            case BLE_Peripheral:
                return advertiser.isSupported();

            case BLE_Central:
                return scanner.isAvailable();

            default:
                return false;

        }
    }

    public boolean isFeatureSupported() {
        return ble_supported;
    }

    public void pause() {
        pauseServices();
    }

    /**
     * Any exception during setup, including the PluginException thrown here for a missing
     * BluetoothManager, is wrapped into a new GeneralError PluginException, and the receiver is
     * then never registered.
     */
    public void start(Context context, BleCallback callback, byte[] pne, boolean keep_off) throws PluginException {
        this.context = context;
        this.callback = callback;
        init_on = keep_off;
        adapterState = 0x7FFFFFFF; /* forces the first state update */
        ble_state = BleHwState.Unknown;
        max_connections = 3;

        try {
            initUuids();
            bleManager = (BluetoothManager)this.context.getSystemService(Context.BLUETOOTH_SERVICE);
            if(bleManager == null)
                throw new PluginException(PluginConnectionError.GeneralError, "No Bluetooth Support found");

            ble_controller = new BleController();
            ble_controller.init(this.context, bleManager, this);
            bleAdapter = bleManager.getAdapter();
            serviceQueue = new BleServiceManager(this, ble_controller);

            connMgr = new ConnectionManager(ble_controller, pne, this);

            advertiser = new BleAdvertiser();
            advertiser.configure(bleAdapter, this, init_on, peripheral_uuid, max_connections);

            scanner = new BleScanner();
            scanner.configure(bleAdapter, this, init_on, service_uuid, central_uuid);

            // Without the feature, and with keep_off false, NotSupported is reported to both roles
            // and onAdapterStateChanged still runs, so a later role state can follow it.
            ble_supported = isBleSupported();
            if (!ble_supported)
                updateHwState(BleHwState.NotSupported);

            if (init_on)
                updateHwState(BleHwState.Off);
            else
                onAdapterStateChanged();

        } catch (Exception e) {
            throw new PluginException(PluginConnectionError.GeneralError, e);
        }

        /* Listen for changes to the Bluetooth state */
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        this.context.registerReceiver(stateChangedReceiver, filter);
    }

    /* Callback from BleAdvertiser */
    @Override
    public void onAdvertisingResult(boolean success) {
        // Advertising success reports Advertising to the peripheral role; failure reports
        // GeneralError.
        BleLibState s = success ? BleLibState.Advertising : BleLibState.GeneralError;
        notifyRoleState(PluginInterface.BLE_Peripheral, s);
    }

    /* Callback from BleScanner */
    @Override
    public void onScanStarted(boolean success) {
        BleLibState s = success ? BleLibState.Scanning : BleLibState.GeneralError;
        notifyRoleState(PluginInterface.BLE_Central, s);
    }

    @Override
    public void onDeviceFound(BluetoothDevice device, boolean devOut, SparseArray sparseArray, int rssi, int status, long timestamp) {

        // A null session means the device gets no scan result; a device that is already active is
        // treated as a lost connection and is not reported either.
        BluetoothReader r = connMgr.openSession(device, PluginInterface.BLE_Central);
        if (r == null)
            return;

        if (connMgr.isActiveDevice(device)) {
            connMgr.handleConnectionLoss(device);
            return;
        }

        callback.onScanResult(r.getCallback(), sparseArray, devOut, timestamp, rssi, status, r.getReaderUuid(), device);
    }

    /* Callback from BleAdvertiser */
    @Override
    public void onAdvertisingStopped() {
        BleLibState s = BleLibState.Idle;
        notifyRoleState(PluginInterface.BLE_Peripheral, s);
    }

    /* Callback from BleScanner */
    @Override
    public void onScanStopped(boolean success) {
        BleLibState s = success ? BleLibState.Idle : BleLibState.GeneralError;
        // The pending session is aborted before the central role hears Idle or GeneralError.
        connMgr.abortSession();
        notifyRoleState(PluginInterface.BLE_Central, s);
    }

    @Override
    public void onSessionOpened(BluetoothReader r) {
        callback.onSubscribed(r.getReaderUuid(), r.getCallback());
    }

    @Override
    public void onSessionClosed(BluetoothReader r) {
        callback.onUnsubscribed(r.getReaderUuid(), r.getCallback());
    }

    @Override
    public void onSessionFailed(BluetoothReader r, BleConnectionError error, String msg) {
        // Session failures are always reported under the BLE_Central role.
        callback.onErrorOccurred(r.getReaderUuid(), PluginInterface.BLE_Central, error, msg);
    }

    @Override
    public void onRssi(BluetoothDevice device, int rssi) {
        BluetoothReader r = connMgr.getSession(device);
        if (r == null)
            return;

        // The RSSI is stored through setRemaining, and read later passes that stored value to
        // readTxRange as its second argument.
        r.setRemaining(rssi);
    }

    @Override
    public void onSubscriptionChanged(UUID subId, boolean isSubscribed) {
        // An unknown subId forces a failure: onRequestResult then gets a null service and false,
        // and no role is synced.
        BleServiceConfig service = serviceQueue.getService(subId);
        if (service == null)
            isSubscribed = false;

        // On success the service is marked Enabled before it is reported, so read and write accept
        // it once the callback runs.
        if (isSubscribed)
            service.setState(BleServiceState.Enabled);

        callback.onRequestResult(service, isSubscribed);

        if (isSubscribed)
            syncRole(service.getInterfaceType());
    }

    public void notifyReady(BleServiceConfig service, boolean connected) {
        // Only the service is forwarded to onRequest.
        callback.onRequest(service);
    }

    @Override
    public boolean write(BluetoothReader r, int offset, byte[] data, boolean isPrepared) {
        try {
            BleServiceConfig service = serviceQueue.getService(r.getServiceUuid());
            if (service == null)
                return false;

            if (service.getState() != BleServiceState.Enabled)
                return false;

            /* update our current callback to the last connected service */
            r.setCallback(service.getInterfaceType());
            DualBuffer buf = r.getBuffer();

            if (data != null) {
                if (!buf.writeRx(offset, data))
                    return false;
            }

            /* deliver the written data, and update txBuf with the response */
            if (isPrepared) {
                byte[] response = callback.onRead(service, buf.readRx(), r.getReaderUuid());
                if (response == null)
                    return false;

                if (!buf.appendTx(response))
                    return false;
            }

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public byte[] read(BluetoothReader r, int offset) {
        try {
            BleServiceConfig service = serviceQueue.getService(r.getServiceUuid());
            if (service == null)
                return null;

            if (service.getState() != BleServiceState.Enabled)
                return null;

            DualBuffer buf = r.getBuffer();
            return buf.readTxRange(offset, r.getRemaining());

        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void onWriteComplete(BluetoothReader r) {
        // Unlike read and write, this does not check that the service is Enabled.
        BleServiceConfig service = serviceQueue.getService(r.getServiceUuid());
        if (service == null)
            return;

        DualBuffer buf = r.getBuffer();
        byte[] response = buf.readTx();
        // The transmit buffer is cleared before onWrite runs, so the next exchange starts from an
        // empty transmit side.
        buf.clearTx();
        callback.onWrite(service, response, r.getReaderUuid());
    }

    public boolean enqueue(long project_id, PluginInterface role, AddressingMode2 addressing) {
        return register(new BleServiceConfig(project_id, role, addressing));
    }

    /**
     * When the queue rejects the service, false is returned and no role is synced.
     */
    private boolean register(BleServiceConfig service_info) {
        if (!serviceQueue.addService(service_info))
            return false;

        syncRole(service_info.getInterfaceType());
        return true;
    }

    /* Builds a full UUID from a 16-bit Bluetooth SIG short UUID. */
    private UUID uuidFromShort(int i) {
        try {
            // Masking keeps the low 16 bits and %04X pads to four hex digits, so 0x1234 yields
            // 00001234-0000-1000-8000-00805F9B34FB; any exception returns null.
            String uuidStr = String.format("0000%04X-0000-1000-8000-00805F9B34FB", i & 0xffff);
            return UUID.fromString(uuidStr);

        } catch (Exception e) {
            return null;
        }
    }

    public boolean authenticateDevice(BluetoothDevice device, int callbackId) {
        return connMgr.connectDevice(device, callbackId);
    }

    @Override
    public BluetoothReader findConnection(BluetoothDevice device) {
        return connMgr.getSession(device);
    }

    private void notifyRoleState(PluginInterface role, BleLibState state) {
        callback.onRoleStateChanged(role, state);
    }

    public boolean submit(long project_id, PluginInterface role, AddressingMode2 addressing) throws PluginException {
        BleServiceConfig service = new BleServiceConfig(project_id, role, addressing);
        return dispatch(service);
    }

    /* Disables the service of a role and updates the role. */
    public boolean withdraw(long project_id, PluginInterface role, AddressingMode2 addressing) {
        // The role is synced whatever disableService returns, so its advertising or scanning stops
        // once no enabled service of that role remains.
        boolean result = serviceQueue.disableService(new BleServiceConfig(project_id, role, addressing));
        syncRole(role);
        return result;
    }

    public boolean isUuidRegistered(UUID connectionId) {
        // Delegates to connMgr.finishSession with the id and returns its result.
        return connMgr.finishSession(connectionId);
    }

    private void updateHwState(BleHwState state) {
        // TurningOn, TurningOff and Unknown leave this at Unknown, so they update ble_state
        // without notifying either role.
        BleLibState role_state = BleLibState.Unknown; /* Don't change role state if no 'interesting' hw state */
        ble_state = state;

        switch (ble_state) {
            case On:
                // A powered adapter reports InitDone only if the controller supports BLE;
                // otherwise it reports NotSupported.
                if (!ble_controller.isSupported())
                    role_state = BleLibState.NotSupported;
                else
                    role_state = BleLibState.InitDone;
                break;

            case Off:
                // The controller is reset on Off before the roles hear NotActivated.
                ble_controller.reset();
                role_state = BleLibState.NotActivated;
                break;

            case NotSupported:
                role_state = BleLibState.NotSupported;
                break;

            case NotAuthorized:
                role_state = BleLibState.NotAuthorized;
                break;

        }

        /* Notify the roles only for a relevant hardware state */
        if (role_state == BleLibState.Unknown)
            return;

        // Both roles always get the same state, peripheral first.
        notifyRoleState(PluginInterface.BLE_Peripheral, role_state);
        notifyRoleState(PluginInterface.BLE_Central, role_state);
    }

    private void syncRole(PluginInterface role) {
        // Nothing changes while the controller is not ready; roles are synced again on later
        // registrations, subscriptions or STATE_ON.
        if (!ble_controller.isReady())
            return;

        // Any enabled service of the role starts advertising or scanning; none stops it, and role
        // values other than the two BLE roles are ignored.
        if (serviceQueue.hasEnabledInterface(role)) {
            if (role == PluginInterface.BLE_Peripheral) {
                advertiser.startAdvertising();
            } else if (role == PluginInterface.BLE_Central) {
                scanner.start();
            }
        } else {
            if (role == PluginInterface.BLE_Peripheral) {
                advertiser.stopAdvertising();
            } else if (role == PluginInterface.BLE_Central) {
                scanner.stop();
            }
        }
    }

    /* Attempts to immediately start BLE operation; else throws exception. */
    private boolean dispatch(BleServiceConfig service) throws PluginException {
        // Only central requests are refused while the scanner is throttled; otherwise the queue's
        // enableService decides, given the service and the current power state.
        boolean powered_on = isPoweredOn();
        if ((service.getInterfaceType() == PluginInterface.BLE_Central) && scanner.isThrottled())
            throw new PluginException(PluginConnectionError.InterfaceOverload);

        return serviceQueue.enableService(service, powered_on);
    }

}
