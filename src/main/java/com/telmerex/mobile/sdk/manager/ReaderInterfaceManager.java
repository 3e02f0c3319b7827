/*
 * Owns the BLE and HCE plugins and translates between the SDK's types and the plugin library's
 * types in both directions. Calls from the router select a plugin by PluginInterfaceSource. Each
 * lazily initializes that plugin through initBle or initHce and turns plugin exceptions into false
 * or an InterfaceException. Plugin callbacks go the other way: sources, states and addressing
 * modes are mapped, lifecycle events go to the InterfaceCallbackRouter, and data goes to the
 * CommandDispatcher. setCallbacks must run first, because initBle reads the settings and every
 * callback uses the router or dispatcher without a null check.
 */
package com.telmerex.mobile.sdk.manager;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.telmerex.mobile.sdk.ble.BleInterface;
import com.telmerex.mobile.sdk.config.AddressingMode2;
import com.telmerex.mobile.sdk.config.ErrorCode;
import com.telmerex.mobile.sdk.config.InterfaceState;
import com.telmerex.mobile.sdk.config.PluginInterfaceSource;
import com.telmerex.mobile.sdk.errors.ByteUtils2;
import com.telmerex.mobile.sdk.hce.HceLibException;
import com.telmerex.mobile.sdk.hce.HceLibrary;
import com.telmerex.mobile.sdk.lcconnection.InterfaceException;
import com.telmerex.mobile.sdk.lcconnection.InterfaceManager;
import com.telmerex.mobile.sdk.model2.ReaderReport;
import com.telmerex.mobile.sdk.model2.SdkStatus2;

import com.telmerex.mobile.sdk.plugin2.LibSource;
import com.telmerex.mobile.sdk.plugin2.LibState;
import com.telmerex.mobile.sdk.plugin2.PluginCallback;
import com.telmerex.mobile.sdk.plugin2.PluginConnectionError;
import com.telmerex.mobile.sdk.plugin2.PluginException;
import com.telmerex.mobile.sdk.plugin2.PluginInterface;
import com.telmerex.mobile.sdk.plugin2.PluginListener;

import java.util.UUID;

public class ReaderInterfaceManager implements PluginCallback, PluginListener {
    private final Context context;
    /**
     * Set only once BleInterface.init succeeds. While it is false, each BLE-path call builds a new
     * BleInterface and tries again.
     */
    private boolean bleStarted = false;
    private BleInterface bleInterface;
    private HceLibrary hceInterface;
    private CommandDispatcher dataListener;
    private InterfaceCallbackRouter callbackRouter;
    /**
     * Plays the same role for the HCE library. stop leaves both flags set, so a stopped plugin is
     * reused rather than rebuilt.
     */
    private boolean hceStarted = false;
    /**
     * Supplies the initial BLE response data and decides whether a stopped interface is released.
     */
    private InterfaceManager settings;

    public ReaderInterfaceManager(Context context) {
        this.context = context;
    }

    /**
     * Creates the library, registers this object as its listener, initializes it, marks it started
     * and then deactivates it right away. Any exception leaves hceStarted false, so the next call
     * retries with a fresh HceLibrary.
     */
    private void initHce() {
        try {
            if (!hceStarted) {
                hceInterface = new HceLibrary(context);
                hceInterface.setListener(this);
                hceInterface.initialize();
                hceStarted = true;
                if (hceInterface != null) {
                    hceInterface.deactivate();
                }
            }
        } catch (Exception ex) {
            hceStarted = false;
        }

    }

    /**
     * Initializes both plugins eagerly. Most entry points below also initialize on demand.
     * sendFrame and connectDevice do not, and they expect BLE to exist already.
     */
    public void start() {
        initBle();
        initHce();
    }

    /**
     * Also attempts BLE initialization, so a readiness query can itself start BLE.
     */
    public boolean isBleReady() {
        initBle();
        if (!bleStarted) {
            return false;
        }
        return bleInterface.isReady();
    }

    /**
     * Each plugin is shut down in its own try block, so a BLE failure does not prevent HCE
     * deactivation. Errors from either are discarded.
     */
    public void stop() {
        try {
            if (bleInterface != null) {
                bleInterface.stop();
            }
        } catch (Exception exception) {
        }
        try {
            if (hceInterface != null) {
                hceInterface.deactivate();
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Stores the three collaborators without any null check. initBle dereferences
     * interfaceSettings on its first attempt.
     */
    public void setCallbacks(InterfaceCallbackRouter interfaceCallbackRouter, CommandDispatcher data, InterfaceManager interfaceSettings) {
        callbackRouter = interfaceCallbackRouter;
        dataListener = data;
        settings = interfaceSettings;
    }

    /**
     * BLE failures throw. An init failure and most plugin errors become ACTIVATE_INTERFACE_ERROR,
     * while an InterfaceOverload plugin error becomes INTERFACE_OVERLOAD. HCE failures, whether at
     * init or from HceLibException, only return false, and any other source also returns false.
     */
    public boolean activate(long handle, AddressingMode2 addressingMode2, PluginInterfaceSource source) throws InterfaceException {
        // The mode is converted to the plugin type before the switch. An SDK mode of Unknown
        // becomes MobileAppIdMode here.
        com.telmerex.mobile.sdk.plugin2.AddressingMode2 _2addr = mapIdModeToLib(addressingMode2);

        switch (source) {
            case BLE_CENTRAL:
                initBle();
                if (!bleStarted) {
                    throw new InterfaceException(ErrorCode.ACTIVATE_INTERFACE_ERROR, "Unable to init BLE interface");
                }
                try {
                    return bleInterface.activate(handle, PluginInterface.BLE_Central, _2addr);
                } catch (PluginException e) {
                    if (e.getError() == PluginConnectionError.InterfaceOverload) {
                        throw new InterfaceException(ErrorCode.INTERFACE_OVERLOAD, "BLE Central interface is started too frequently");
                    }
                    throw new InterfaceException(ErrorCode.ACTIVATE_INTERFACE_ERROR, "Activation on BLE Central interface failed");
                }
            case BLE_PERIPHERAL:
                initBle();
                if (!bleStarted) {
                    throw new InterfaceException(ErrorCode.ACTIVATE_INTERFACE_ERROR, "Unable to init BLE interface");
                }
                try {
                    return bleInterface.activate(handle, PluginInterface.BLE_Peripheral, _2addr);
                } catch (PluginException e) {
                    if (e.getError() == PluginConnectionError.InterfaceOverload) {
                        throw new InterfaceException(ErrorCode.INTERFACE_OVERLOAD, "BLE Peripheral interface is started too frequently");
                    }
                    throw new InterfaceException(ErrorCode.ACTIVATE_INTERFACE_ERROR, "Activation on BLE Peripheral interface failed");
                }
            case HCE:
                initHce();
                if (!hceStarted) {
                    return false;
                }
                try {
                    return hceInterface.enableService(handle, _2addr);
                } catch (HceLibException ex) {
                    return false;
                }
        }
        return false;
    }

    /**
     * Mirrors activate, except that every failure on every source yields false instead of an
     * exception.
     */
    public boolean deactivate(long handle, AddressingMode2 addressingMode2, PluginInterfaceSource source) {
        com.telmerex.mobile.sdk.plugin2.AddressingMode2 _2addr = mapIdModeToLib(addressingMode2);
        switch (source) {
            case BLE_CENTRAL: {
                initBle();
                if (!bleStarted) {
                    return false;
                }
                try {
                    return bleInterface.deactivate(handle, PluginInterface.BLE_Central, _2addr);
                } catch (PluginException ex) {

                    return false;
                }
            }
            case BLE_PERIPHERAL: {
                initBle();
                if (!bleStarted) {
                    return false;
                }
                try {
                    return bleInterface.deactivate(handle, PluginInterface.BLE_Peripheral, _2addr);
                } catch (PluginException ex) {
                    return false;
                }
            }
            case HCE: {
                initHce();
                if (!hceStarted) {
                    return false;
                }
                try {
                    return hceInterface.disableService(handle, _2addr);
                } catch (HceLibException ex) {
                    return false;
                }
            }
        }

        return false;
    }

    /**
     * For HCE the answer is the library's overall readiness. Both BLE roles ask the same
     * BleInterface, passing the matching PluginInterface.
     */
    public boolean isInterfaceEnabled(PluginInterfaceSource source) {
        switch (source) {
            case BLE_CENTRAL: {
                initBle();
                if (!bleStarted) {
                    return false;
                }
                return bleInterface.isEnabled(PluginInterface.BLE_Central);


            }
            case BLE_PERIPHERAL: {
                initBle();
                if (!bleStarted) {
                    return false;
                }

                return bleInterface.isEnabled(PluginInterface.BLE_Peripheral);
            }
            case HCE: {
                initHce();
                if (!hceStarted) {
                    return false;
                } else {
                    return hceInterface.isReady();
                }
            }
        }
        return false;
    }

    /**
     * Only HCE is handled, and HCE is not initialized here, so the result is false until some
     * other call has started it. The answer comes from removeService; both BLE sources return
     * false.
     */
    public boolean verify(long handle, AddressingMode2 addressingMode2, PluginInterfaceSource source) {
        com.telmerex.mobile.sdk.plugin2.AddressingMode2 _2addr = mapIdModeToLib(addressingMode2);

        switch (source) {
            case HCE: {
                if (!hceStarted) {
                    return false;
                }
                try {
                    return hceInterface.removeService(handle, _2addr);
                } catch (HceLibException ex) {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Needs settings from setCallbacks. If settings is still null, the NullPointerException is
     * caught like any other init failure and BLE stays unstarted until a later retry.
     */
    private void initBle() {
        try {
            if (!bleStarted) {
                bleInterface = new BleInterface();
                bleInterface.init(context, this, settings.getLastResponse());
                bleStarted = true;
            }
        } catch (Exception ex) {
            bleStarted = false;
        }

    }

    /**
     * Both BLE roles report true without consulting the plugin. For HCE, an init failure throws
     * ACTIVATE_INTERFACE_ERROR, while an HceLibException from addService returns false.
     */
    public boolean checkActivated(long handle, AddressingMode2 addressingMode2, PluginInterfaceSource source) throws InterfaceException {
        com.telmerex.mobile.sdk.plugin2.AddressingMode2 _2addr = mapIdModeToLib(addressingMode2);
        switch (source) {
            case BLE_PERIPHERAL:
            case BLE_CENTRAL: {
                return true;
            }
            case HCE: {
                initHce();
                if (!hceStarted) {
                    throw new InterfaceException(ErrorCode.ACTIVATE_INTERFACE_ERROR, "Unable to init NFC-HCE interface");
                }
                try {
                    return hceInterface.addService(handle, _2addr);
                } catch (HceLibException ex) {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Uses bleInterface without initializing it, so BLE must already have been set up by start or
     * another BLE call. Only PluginException is turned into false, and only the report's device is
     * used.
     */
    public boolean sendFrame(ReaderReport report, int timeoutMs) {
        try {
            return bleInterface.sendFrame(report.getDevice(), timeoutMs);
        } catch (PluginException ex) {
            return false;
        }
    }


    /**
     * Has the same precondition as sendFrame: BLE must already be initialized.
     */
    public boolean connectDevice(UUID handle) {
        try {
            return bleInterface.connect(handle);
        } catch (PluginException ex) {
            return false;
        }
    }

    /**
     * Only HCE traffic is handled. With HCE running, the command goes to the library as an APDU.
     * With HCE not started, it goes straight to the dispatcher as a completed transaction using
     * the caller's addressing mode. Example: source HCE with hceStarted false gives forward true
     * and one completeTransaction call. Source BLE_CENTRAL gives forward false and does nothing.
     */
    public void relayData(PluginInterfaceSource source, long handle, AddressingMode2 addressingMode2, UUID device, byte[] command) {
        boolean forward = false;
        com.telmerex.mobile.sdk.plugin2.AddressingMode2 _2addr = mapIdModeToLib(addressingMode2);
        if (source == PluginInterfaceSource.HCE) {
            forward = !hceStarted;
            if (hceStarted) {
                hceInterface.sendApdu(handle, _2addr, command);
            }
        }
        if (forward) {
            dataListener.completeTransaction(handle, addressingMode2, source, device, command);
        }
    }

    @Override
    public void onLibStateChanged(LibSource libSource, LibState libState) {
        PluginInterfaceSource _source = mapLibSource(libSource);
        InterfaceState _iState = mapInterfaceState(libState);
        callbackRouter.onStateChanged(_source, _iState);

    }

    @Override
    public void onLibStarted(LibSource libSource, long handle, com.telmerex.mobile.sdk.plugin2.AddressingMode2 addressingMode2) {
        PluginInterfaceSource _source = mapLibSource(libSource);
        AddressingMode2 _ids = mapIdModeFromLib(addressingMode2);

        callbackRouter.notifyActivated(handle, _ids, _source);

    }

    /**
     * The router is told only when the settings agree to release the interface for that device;
     * otherwise the stop is silent.
     */
    @Override
    public void onLibStopped(LibSource libSource, UUID deviceId) {
        PluginInterfaceSource _source = mapLibSource(libSource);

        if (settings.releaseInterface(_source, deviceId)) {
            callbackRouter.notifyDevice(_source, deviceId);
        }

    }

    /**
     * Applies the same release rule as onLibStopped. The source here comes from the plugin
     * interface rather than the library source.
     */
    @Override
    public void onInterfaceStopped(UUID deviceId, PluginInterface plugin) {
        PluginInterfaceSource _source = mapBleInterface(plugin);

        if (settings.releaseInterface(_source, deviceId)) {
            callbackRouter.notifyDevice(_source, deviceId);
        }
    }

    @Override
    public void onLibAborted(LibSource libSource, long handle, com.telmerex.mobile.sdk.plugin2.AddressingMode2 addressingMode2) {
        PluginInterfaceSource _source = mapLibSource(libSource);
        AddressingMode2 _ids = mapIdModeFromLib(addressingMode2);


        callbackRouter.notifyDeactivated(handle, _ids, _source);

    }

    /**
     * Answers the library by asking the dispatcher whether a session exists for this handle, mode,
     * source and device.
     */
    @Override
    public boolean handleLibRequest(LibSource libSource, long handle, com.telmerex.mobile.sdk.plugin2.AddressingMode2 addressingMode2, UUID device) {
        PluginInterfaceSource source = mapLibSource(libSource);
        AddressingMode2 ids = mapIdModeFromLib(addressingMode2);
        return dataListener.hasSession(handle, ids, source, device);

    }

    /**
     * Incoming library data is treated as the end of a transaction, and nothing is returned to the
     * library.
     */
    @Override
    public void onLibData(LibSource libSource, long handle, com.telmerex.mobile.sdk.plugin2.AddressingMode2 addressingMode2, byte[] data, UUID device) {
        PluginInterfaceSource source = mapLibSource(libSource);
        AddressingMode2 ids = mapIdModeFromLib(addressingMode2);

        dataListener.completeTransaction(handle, ids, source, device, data);

    }

    @Override
    public void onLibExchange(LibSource libSource, long handle, com.telmerex.mobile.sdk.plugin2.AddressingMode2 addressingMode2, byte[] data, UUID device) {
        PluginInterfaceSource source = mapLibSource(libSource);
        AddressingMode2 ids = mapIdModeFromLib(addressingMode2);

        // The response of the dispatcher is not used here
        dataListener.processCommand(handle, ids, source, device, data);
    }

    /**
     * Any library state without a case here maps to InterfaceStateUnknown.
     */
    private InterfaceState mapInterfaceState(LibState state) {
        InterfaceState _result = InterfaceState.InterfaceStateUnknown;
        switch (state) {
            case LibStateInitDone: {
                _result = InterfaceState.InterfaceStateInitDone;
                break;
            }
            case LibStateDisabled: {
                _result = InterfaceState.InterfaceStateDisabled;

                break;
            }
            case LibStateEnabled: {
                _result = InterfaceState.InterfaceStateEnabled;

                break;
            }
            case LibStateConnected: {
                _result = InterfaceState.InterfaceStateConnected;

                break;
            }
            case LibStateDisconnected: {
                _result = InterfaceState.InterfaceStateDisconnected;

                break;
            }
            case LibStateErrorNotSupported: {
                _result = InterfaceState.InterfaceStateErrorNotSupported;

                break;
            }
            case LibStateErrorNotActivated: {
                _result = InterfaceState.InterfaceStateErrorNotActivated;

                break;
            }
            case LibStateErrorGeneral: {
                _result = InterfaceState.InterfaceStateErrorGeneral;

                break;
            }
        }
        return _result;
    }

    /**
     * Library modes other than the two listed become Unknown.
     */
    private AddressingMode2 mapIdModeFromLib(com.telmerex.mobile.sdk.plugin2.AddressingMode2 aId) {
        AddressingMode2 _id = AddressingMode2.Unknown;
        switch (aId) {
            case ProjectIdMode: {
                _id = AddressingMode2.ProjectIdMode;
                break;
            }
            case MobileAppIdMode: {
                _id = AddressingMode2.MobileAppIdMode;
                break;
            }
        }
        return _id;
    }

    /**
     * The default is MobileAppIdMode, so an SDK mode of Unknown reaches the library as
     * MobileAppIdMode. Passing Unknown through both mappers therefore yields MobileAppIdMode, not
     * Unknown.
     */
    private com.telmerex.mobile.sdk.plugin2.AddressingMode2 mapIdModeToLib(AddressingMode2 aId) {
        com.telmerex.mobile.sdk.plugin2.AddressingMode2 _id = com.telmerex.mobile.sdk.plugin2.AddressingMode2.MobileAppIdMode;
        switch (aId) {

            case ProjectIdMode: {
                _id = com.telmerex.mobile.sdk.plugin2.AddressingMode2.ProjectIdMode;
                break;
            }
            case MobileAppIdMode: {
                _id = com.telmerex.mobile.sdk.plugin2.AddressingMode2.MobileAppIdMode;
                break;
            }
        }
        return _id;
    }

    /**
     * The library's BLE source is always reported as BLE_PERIPHERAL, so library-level callbacks
     * never carry BLE_CENTRAL. Callbacks that receive a PluginInterface use mapBleInterface and
     * can report either role.
     */
    private PluginInterfaceSource mapLibSource(LibSource libSource) {
        PluginInterfaceSource _source = PluginInterfaceSource.UNKNOWN;
        switch (libSource) {
            case LibSourceBle: {
                _source = PluginInterfaceSource.BLE_PERIPHERAL;
                break;
            }
            case LibSourceHce: {
                _source = PluginInterfaceSource.HCE;
                break;
            }
        }
        return _source;
    }

    /**
     * Writes from a plugin interface end a transaction in the dispatcher, the same as onLibData.
     */
    @Override
    public void onInterfaceWrite(PluginInterface plugin, long handle, com.telmerex.mobile.sdk.plugin2.AddressingMode2 addressingMode2, byte[] data, UUID deviceId) {
        PluginInterfaceSource _source = mapBleInterface(plugin);
        AddressingMode2 _id = mapIdModeFromLib(addressingMode2);
        dataListener.completeTransaction(handle, _id, _source, deviceId, data);
    }

    /**
     * Added-interface events are ignored.
     */
    @Override
    public void onInterfaceAdded(UUID deviceId, PluginInterface plugin) {

    }

    @Override
    public void onInterfaceStateChanged(PluginInterface plugin, LibState libState) {
        PluginInterfaceSource _source = mapBleInterface(plugin);
        InterfaceState _iState = mapInterfaceState(libState);
        callbackRouter.onStateChanged(_source, _iState);
    }

    @Override
    public void onInterfaceStarted(PluginInterface plugin, long handle, com.telmerex.mobile.sdk.plugin2.AddressingMode2 addressingMode2) {
        PluginInterfaceSource _source = mapBleInterface(plugin);
        AddressingMode2 _id = mapIdModeFromLib(addressingMode2);

        callbackRouter.notifyActivated(handle, _id, _source);
    }

    @Override
    public void onInterfaceAborted(PluginInterface plugin, long handle, com.telmerex.mobile.sdk.plugin2.AddressingMode2 addressingMode2) {
        PluginInterfaceSource _source = mapBleInterface(plugin);
        AddressingMode2 _id = mapIdModeFromLib(addressingMode2);

        callbackRouter.notifyDeactivated(handle, _id, _source);
    }

    /**
     * The dispatcher's response is returned to the plugin as the reply.
     */
    @Override
    public byte[] exchangeData(PluginInterface plugin, long handle, com.telmerex.mobile.sdk.plugin2.AddressingMode2 addressingMode2, byte[] data, UUID deviceId) {
        PluginInterfaceSource _source = mapBleInterface(plugin);
        AddressingMode2 _id = mapIdModeFromLib(addressingMode2);
        return dataListener.processCommand(handle, _id, _source, deviceId, data);
    }

    /**
     * Scan results are parsed by the router, which drops malformed frames.
     */
    @Override
    public void onDeviceScanned(PluginInterface plugin, byte[] data, boolean withSCBlock, long timestamp, int rssi, int connectable2, UUID uuid, BluetoothDevice device) {
        PluginInterfaceSource _source = mapBleInterface(plugin);

        callbackRouter.parseFrame(data, withSCBlock, timestamp, rssi, connectable2, uuid, device, _source);
    }

    /**
     * Timeout and AbortedByApp get their own error codes, each carrying the device address. Any
     * other error becomes GENERAL_ERROR without the address. Example: AbortedByApp produces
     * CONNECTION_FAILED_ABORTED_BY_APP for that address, reported with the UUID and the mapped
     * source.
     */
    @Override
    public void onPluginConnect(PluginConnectionError error, String address, UUID uuid, PluginInterface pluginInterface) {
        PluginInterfaceSource _source = mapBleInterface(pluginInterface);
        SdkStatus2 status = error == PluginConnectionError.Timeout ? ByteUtils2.createStatus(ErrorCode.CONNECTION_FAILED_TIMEOUT, address) :
                error == PluginConnectionError.AbortedByApp ? ByteUtils2.createStatus(ErrorCode.CONNECTION_FAILED_ABORTED_BY_APP, address) : ByteUtils2.createStatus(ErrorCode.GENERAL_ERROR);
        callbackRouter.notifyError(status, _source, uuid);

    }

    /**
     * Plugin interfaces outside the three listed map to UNKNOWN.
     */
    private PluginInterfaceSource mapBleInterface(PluginInterface plugin) {
        PluginInterfaceSource source = PluginInterfaceSource.UNKNOWN;
        switch (plugin) {
            case BLE_Central: {
                source = PluginInterfaceSource.BLE_CENTRAL;
                break;
            }
            case BLE_Peripheral: {
                source = PluginInterfaceSource.BLE_PERIPHERAL;
                break;
            }
            case NFC_HCE: {
                source = PluginInterfaceSource.HCE;
                break;
            }
        }
        return source;
    }



}
