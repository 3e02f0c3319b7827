package com.telmerex.mobile.sdk.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.SparseArray;

import com.telmerex.mobile.sdk.ble3.BleServiceConfig;
import com.telmerex.mobile.sdk.ble4.BleConnectionError;
import com.telmerex.mobile.sdk.ble4.BleLibState;
import com.telmerex.mobile.sdk.plugin2.AddressingMode2;
import com.telmerex.mobile.sdk.plugin2.LibState;
import com.telmerex.mobile.sdk.plugin2.PluginConnectionError;
import com.telmerex.mobile.sdk.plugin2.PluginException;
import com.telmerex.mobile.sdk.plugin2.PluginInterface;
import com.telmerex.mobile.sdk.plugin2.PluginListener;

import java.util.UUID;

/**
 * The reader plugin's BLE library: drives a {@link BleManager} for the peripheral and central
 * roles and hands its events on to the plugin's {@link PluginListener}.
 */
public class BleInterface implements BleCallback {
    private BleManager manager;
    private PluginListener listener;

    public void init(Context context, PluginListener listener, byte[] pne) throws PluginException {
        this.listener = listener;
        this.manager = new BleManager();
        manager.start(context, this, pne, false);
    }

    public boolean isReady() {
        return manager.isFeatureSupported();
    }

    public void stop() {
        manager.pause();
    }

    public boolean isEnabled(PluginInterface role) {
        return manager.isRoleActive(role);
    }

    public boolean activate(long handle, PluginInterface role, AddressingMode2 mode) throws PluginException {
        return manager.submit(handle, role, mode);
    }

    public boolean deactivate(long handle, PluginInterface role, AddressingMode2 mode) throws PluginException {
        return manager.withdraw(handle, role, mode);
    }

    public boolean sendFrame(BluetoothDevice device, int timeoutMs) throws PluginException {
        return manager.authenticateDevice(device, timeoutMs);
    }

    public boolean connect(UUID session) throws PluginException {
        return manager.isUuidRegistered(session);
    }

    @Override
    public void onScanResult(PluginInterface role, SparseArray sparseArray, boolean devOut, long timestamp, int rssi,
                             int status, UUID subId, BluetoothDevice device) {
        Object data = sparseArray != null && sparseArray.size() > 0 ? sparseArray.valueAt(0) : null;
        listener.onDeviceScanned(role, data instanceof byte[] ? (byte[]) data : new byte[0], devOut, timestamp, rssi,
                status, subId, device);
    }

    @Override
    public void onRoleStateChanged(PluginInterface role, BleLibState state) {
        listener.onInterfaceStateChanged(role, toLibState(state));
    }

    @Override
    public void onRequest(BleServiceConfig service) {
        listener.onInterfaceAborted(service.getInterfaceType(), service.getProjectId(), service.getMode());
    }

    @Override
    public void onRequestResult(BleServiceConfig service, boolean success) {
        if (service == null) {
            return;
        }
        if (success) {
            listener.onInterfaceStarted(service.getInterfaceType(), service.getProjectId(), service.getMode());
        } else {
            listener.onInterfaceAborted(service.getInterfaceType(), service.getProjectId(), service.getMode());
        }
    }

    @Override
    public void onSubscribed(UUID subId, PluginInterface role) {
        listener.onInterfaceAdded(subId, role);
    }

    @Override
    public void onUnsubscribed(UUID subId, PluginInterface role) {
        listener.onInterfaceStopped(subId, role);
    }

    @Override
    public void onErrorOccurred(UUID subId, PluginInterface role, BleConnectionError error, String msg) {
        PluginConnectionError code = error == BleConnectionError.Timeout ? PluginConnectionError.Timeout
                : error == BleConnectionError.AbortByApp ? PluginConnectionError.AbortedByApp : PluginConnectionError.GeneralError;
        listener.onPluginConnect(code, msg, subId, role);
    }

    @Override
    public byte[] onRead(BleServiceConfig service, byte[] data, UUID subId) {
        return listener.exchangeData(service.getInterfaceType(), service.getProjectId(), service.getMode(), data, subId);
    }

    @Override
    public void onWrite(BleServiceConfig service, byte[] data, UUID subId) {
        listener.onInterfaceWrite(service.getInterfaceType(), service.getProjectId(), service.getMode(), data, subId);
    }

    private static LibState toLibState(BleLibState state) {
        switch (state) {
            case InitDone:
                return LibState.LibStateInitDone;
            case Idle:
                return LibState.LibStateDisabled;
            case Advertising:
            case Scanning:
                return LibState.LibStateEnabled;
            case NotActivated:
            case NotAuthorized:
                return LibState.LibStateErrorNotActivated;
            case NotSupported:
                return LibState.LibStateErrorNotSupported;
            case GeneralError:
                return LibState.LibStateErrorGeneral;
            default:
                return LibState.LibStateUnknown;
        }
    }
}
