/*
 * Sits between the reader manager and the app's TransferListener. Queries and commands (activate,
 * deactivate, readiness, stop, sendFrame) go straight to the ReaderInterfaceManager. Events coming
 * back up are forwarded to the listener, and each forward is guarded so that a null listener
 * silently drops them. parseFrame turns raw scan data into a ReaderReport before handing it on.
 * The manager calls back into this router without a null check, so both must be wired together
 * before plugin events flow.
 */
package com.telmerex.mobile.sdk.manager;

import android.bluetooth.BluetoothDevice;

import com.telmerex.mobile.sdk.config.AddressingMode2;
import com.telmerex.mobile.sdk.config.InterfaceState;
import com.telmerex.mobile.sdk.config.PluginInterfaceSource;
import com.telmerex.mobile.sdk.lcconnection.InterfaceException;
import com.telmerex.mobile.sdk.reader.TransferListener;
import com.telmerex.mobile.sdk.model2.ReaderReport;
import com.telmerex.mobile.sdk.model2.SdkStatus2;

import java.util.Arrays;
import java.util.UUID;

public class InterfaceCallbackRouter {
    private final TransferListener listener;
    private ReaderInterfaceManager manager;

    public InterfaceCallbackRouter(TransferListener listener, ReaderInterfaceManager manager) {

        this.listener = listener;
        this.manager = manager;
    }

    public void onStateChanged(PluginInterfaceSource source, InterfaceState state) {
        if (listener != null) {
            listener.onInterfaceStateChanged(source, state);
        }
    }

    public boolean isHceActive(long sessionId, AddressingMode2 addressingMode, PluginInterfaceSource source) {
        return manager.verify(sessionId, addressingMode, source);
    }

    public boolean activate(long sessionId, AddressingMode2 addressingMode, PluginInterfaceSource source) throws InterfaceException {
        return manager.activate(sessionId, addressingMode, source);
    }


    /**
     * Activation is reported to the listener as onFileStateUpdate, with the same handle, mode and
     * source.
     */
    public void notifyActivated(long handle, AddressingMode2 addressingMode, PluginInterfaceSource source) {
        if (listener != null) {
            listener.onFileStateUpdate(handle, addressingMode, source);
        }
    }

    /**
     * Deactivation is reported to the listener as onFileRead, with the arguments in the same
     * order.
     */
    public void notifyDeactivated(long handle, AddressingMode2 id_mode, PluginInterfaceSource source) {
        if (listener != null) {
            listener.onFileRead(handle, id_mode, source);
        }
    }

    public boolean deactivate(long sessionId, AddressingMode2 addressingMode, PluginInterfaceSource source) {
        return manager.deactivate(sessionId, addressingMode, source);
    }

    /**
     * The listener receives the device before the interface, which is the reverse of this method's
     * parameter order.
     */
    public void notifyError(SdkStatus2 internalError, PluginInterfaceSource bleInterface, UUID device) {
        if (listener != null) {
            listener.onRequestError(internalError, device, bleInterface);
        }
    }

    public boolean isInterfaceEnabled(PluginInterfaceSource source) {
        return manager.isInterfaceEnabled(source);
    }

    /**
     * Reported to the listener as a cancelled request for that device. The manager calls this only
     * after the settings have agreed to release the interface.
     */
    public void notifyDevice(PluginInterfaceSource source, UUID deviceId) {
        if (listener != null) {
            listener.onRequestCancelled(deviceId, source);
        }
    }

    /**
     * Builds a ReaderReport from one scanned frame and passes it to the listener. Any failure is
     * caught below and the frame is dropped with no report and no error callback. Failures include
     * a null device, a malformed SC block, or any exception raised while reading the TLVs.
     */
    public void parseFrame(byte[] data, boolean withSCBlock, long timestamp, int rssi, int connectable, UUID deviceId, BluetoothDevice device, PluginInterfaceSource source) {
        try {
            if (device == null) {
                throw new Exception();
            } else {

                TlvStream _tlv = new TlvStream();
                ReaderReport.ReaderMode _mode;
                // Stays empty when the frame carries no SC block, so the report then has a
                // zero-length SC value.
                byte[] _sc = new byte[]{};

                // SC block: a leading 0 byte, then TLV 0 (one mode byte) and TLV 1 (1 to 8 bytes)
                if (withSCBlock) {
                    // The SC block must start with a 0 byte. An empty array also ends here,
                    // because reading data[0] throws and the exception is caught.
                    if (data[0] != 0) {
                        throw new Exception();
                    }
                    // TLV parsing starts after the leading byte, so that byte is never read as a
                    // tag.
                    _tlv.load(Arrays.copyOfRange(data, 1, data.length));
                    TlvRecord _sEnabled = _tlv.readTlv(0);
                    if (_sEnabled.getLength() != 1) {
                        throw new Exception();
                    }
                    byte _sEn = _sEnabled.getValue()[0];

                    // Example: mode byte 0 gives CONNECTABLE, 1 gives SLEEP, and 2 drops the whole
                    // frame.
                    switch (_sEn) {
                        case 0: {
                            _mode = ReaderReport.ReaderMode.CONNECTABLE;
                            break;
                        }
                        case 1: {
                            _mode = ReaderReport.ReaderMode.SLEEP;
                            break;
                        }
                        default:
                            throw new Exception();
                    }

                    TlvRecord _sUid = _tlv.readTlv(1);

                    // A value of 0 or 9 bytes drops the frame; anything from 1 through 8 bytes is
                    // kept as the SC value.
                    if ((_sUid.getLength() > 8) || (_sUid.getLength() < 1)) {
                        throw new Exception();
                    } else {
                        _sc = _sUid.getValue();
                    }

                } else {
                    // Frames without an SC block are always reported as CONNECTABLE, with the
                    // empty SC value.
                    _mode = ReaderReport.ReaderMode.CONNECTABLE;
                }

                ReaderReport report = new ReaderReport(_mode, _sc, rssi, connectable, timestamp, deviceId, device);
                if (listener != null) {
                    listener.onReaderReport(source, report);
                }
            }
        } catch (Exception ex) {
        }
    }

    public boolean checkActivated(long sessionId, AddressingMode2 addressingMode2, PluginInterfaceSource source) throws InterfaceException {
        return manager.checkActivated(sessionId, addressingMode2, source);
    }

    public boolean isBleReady() {
        return manager.isBleReady();
    }

    public void stop() {
        manager.stop();
    }

    public boolean sendFrame(ReaderReport report, int timeoutMilliseconds) {
        return manager.sendFrame(report, timeoutMilliseconds);
    }
}
