/*
 * Wraps an NfcConnectivity service for host card emulation and turns its callbacks into
 * PluginCallback events tagged with LibSourceHce. Requests arrive through the synchronized public
 * methods, and NfcConnectivity reports back through the HceListener methods. enableService and
 * disableService take a one-permit semaphore. The permit is freed at once on failure, or later on
 * the handler thread when a releasing callback arrives, so only one such change is pending at a
 * time. On an emulator no service is built, and most calls return early with a fixed result.
 */
package com.telmerex.mobile.sdk.hce;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.telmerex.mobile.sdk.hcewrapper.HceException;
import com.telmerex.mobile.sdk.hcewrapper.HceListener;
import com.telmerex.mobile.sdk.hcewrapper.HceUtil;
import com.telmerex.mobile.sdk.model2.EmulatorDetector;
import com.telmerex.mobile.sdk.plugin2.AddressingMode2;
import com.telmerex.mobile.sdk.plugin2.LibSource;
import com.telmerex.mobile.sdk.plugin2.LibState;
import com.telmerex.mobile.sdk.plugin2.PluginCallback;

import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import static com.telmerex.mobile.sdk.plugin2.LibSource.LibSourceHce;
import static com.telmerex.mobile.sdk.plugin2.LibState.*;

public class HceLibrary implements HceListener {

    private static final LibSource libSource = LibSourceHce;
    /**
     * Computed once per process; when true, no NfcConnectivity is created and the public calls
     * answer without touching a service.
     */
    private static final boolean hceUnsupported = EmulatorDetector.isEmulator();
    /**
     * Gates each debug log call in this class.
     */
    private static boolean debugEnabled = false;
    private Context context;
    /**
     * One-permit semaphore marking a pending enable or disable; it is taken in acquireLock and
     * freed by releaseLock.
     */
    private Semaphore lock;
    private NfcConnectivity hceService;
    /**
     * Background thread whose looper runs the work posted by notifyDisabled and
     * notifyEnabledChanged, off the thread that delivered the callback.
     */
    private HandlerThread handlerThread;
    private Handler handler;
    /**
     * Last NFC adapter state seen; it is null until HceStateInitDone or notifyErrorEvent sets it,
     * so the first Off report counts as a change.
     */
    private NfcAdapterState adapterState;
    private boolean initialized = false;
    /**
     * Null until setListener is called; notifyState and the forwarding callbacks drop events while
     * it is null.
     */
    private PluginCallback listener;
    private HceState hceState;

    /**
     * Starts the handler thread at once, so each instance owns a running thread; initialize must
     * still be called before any service exists.
     */
    public HceLibrary(Context context) {
        if (debugEnabled) {
            log("INIT HCE Lib");
        }

        this.context = context;
        initialized = false;
        this.lock = new Semaphore(1);
        this.handlerThread = new HandlerThread("com.telmerex.mobile.sdk.plugin.telmerex_reader.hce.hce_lib");
        this.handlerThread.start();
        this.handler = new Handler(this.handlerThread.getLooper());
        if (debugEnabled) {
            log("HCE Lib THREAD ID: " + handlerThread.getThreadId());
        }
    }

    /**
     * On an emulator it marks itself initialized and reports LibStateErrorNotActivated, which
     * reaches a listener only if setListener was called first. Otherwise it builds
     * NfcConnectivity. An HceException from that step comes back as HceLibException, with
     * initialized still false and hceState not reset.
     */
    public synchronized void initialize() throws HceLibException {
        if (hceUnsupported) {
            initialized = true;
            notifyState(LibStateErrorNotActivated);
        } else {
            try {
                hceService = new NfcConnectivity(context, this);
                initialized = true;
            } catch (HceException ex) {
                throw new HceLibException(ex);
            }
        }
        hceState = HceState.HceStateUnknown;

        // Binding happens only when a service was built, so the emulator path skips it.
        if (hceService != null && initialized) {
            hceService.bindHceService();
        }
    }

    /**
     * Returns true on an emulator, false before a service exists, and otherwise whatever the
     * service reports.
     */
    public synchronized boolean isReady() {
        if (hceUnsupported) {
            return true;
        }
        if (this.hceService == null) {
            return false;
        }
        return hceService.isHceSupported();
    }

    /**
     * Registers the AID directly, without taking the permit or waiting for a callback.
     */
    public synchronized boolean addService(long applicationId, AddressingMode2 mode) throws HceLibException {
        if (debugEnabled) {
            log("Add Service " + applicationId);
        }
        if (hceUnsupported) {
            return true;
        }
        if (hceService == null) {
            return false;
        }
        try {
            hceService.addAid(applicationId, mode);
        } catch (HceException ex) {
            throw new HceLibException("Error during enable HCE service", ex);
        }
        return true;
    }

    /**
     * Takes the permit before asking the service. If disableAid returns false, the permit is freed
     * here. If it returns true, the permit stays held until notifyDisabled or notifyEnabledChanged
     * frees it on the handler thread. An HceException also frees it.
     */
    public synchronized boolean disableService(long applicationId, AddressingMode2 mode) throws HceLibException {
        if (debugEnabled) {
            log("Disable Service " + HceUtil.toHex(HceUtil.longToBytes(applicationId)));
        }
        if (hceUnsupported) {
            return true;
        }
        if (hceService == null) {
            return false;
        }

        try {
            acquireLock();
            boolean res = hceService.disableAid(applicationId, mode, false);
            if (res == false) {
                releaseLock();
            }

            return res;
        } catch (HceException ex) {
            releaseLock();
            throw new HceLibException("Error during disable HCE service", ex);
        }
    }

    /**
     * Unlike the other service calls, this returns false on an emulator and when HCE is
     * unsupported. A false from enableAid frees the permit and throws. A true keeps the permit for
     * a releasing callback and returns true.
     */
    public synchronized boolean enableService(long applicationId, AddressingMode2 mode) throws HceLibException {
        if (debugEnabled) {
            log("Enable Service " + applicationId);
        }
        if (hceUnsupported) {
            return false;
        }
        if (hceService == null) {
            return false;
        }
        if (!hceService.isHceSupported()) {
            return false;
        }
        try {
            acquireLock();
            if (!hceService.enableAid(applicationId, mode)) {
                releaseLock();
                throw new HceLibException("Error during enable HCE service");
            }
        } catch (HceException ex) {
            releaseLock();
            throw new HceLibException("Error during enable HCE service", ex);
        }
        return true;
    }

    /**
     * Like addService, this runs without the permit and returns true once the service call
     * completes.
     */
    public synchronized boolean removeService(long applicationId, AddressingMode2 mode) throws HceLibException {

        if (debugEnabled) {
            log("Remove Service " + applicationId);
        }

        if (hceUnsupported) {
            return true;
        }

        if (hceService == null) {
            return false;
        }

        try {
            hceService.removeAid(applicationId, mode, false);
        } catch (HceException ex) {
            throw new HceLibException("Error during enable HCE service", ex);
        }
        return true;
    }

    /**
     * Waits up to 1000 ms for the single permit. If an earlier enable or disable is still waiting
     * for its callback, this fails with HceLibException after that wait. An interrupt gives the
     * same exception.
     */
    private void acquireLock() throws HceLibException {
        try {
            if (lock.tryAcquire(1000, TimeUnit.MILLISECONDS) == false) {
                if (debugEnabled) { log("Error while acquire the lock"); }
                throw new HceLibException("Error while acquire the lock");
            }
        } catch (InterruptedException ex) {
            if (debugEnabled) { log("Error while acquire the lock"); }
            throw new HceLibException("Error while acquire the lock");
        }
    }

    /**
     * Drops the state silently when no listener is set.
     */
    private void notifyState(LibState state) {
        if (listener != null) {
            listener.onLibStateChanged(libSource, state);
        }
    }

    private void log(String message) {
        HceUtil.logDebug("HceLib", message);
    }

    @Override
    public void notifyAdded(long applicationId, AddressingMode2 mode) {
        if (debugEnabled) { log("Callback: nfcConnectivityDidAddAid"); }
    }

    /**
     * Records the new state and maps it onto a LibState for the listener, and HceStateInitDone
     * also marks the adapter as on. States without their own case, such as HceStateInit,
     * HceStateIdle and HceStateInitStart, are reported as LibStateErrorGeneral.
     */
    @Override
    public void notifyCallback(HceState state) {
        hceState = state;
        if (debugEnabled) {
            log("New HCE state: " + hceState.toString());
        }

        switch (state) {
            case HceStateUnknown:
                notifyState(LibStateUnknown);
                break;
            case HceStateInitDone:
                adapterState = NfcAdapterState.NfcAdapterStateOn;
                notifyState(LibStateInitDone);
                break;
            case HceStateActive:
                notifyState(LibStateEnabled);
                break;
            case HceStateNotActive:
                notifyState(LibStateDisabled);
                break;
            case HceStateConnected:
                notifyState(LibStateConnected);
                break;
            case HceStateDisconnected:
                notifyState(LibStateDisconnected);
                break;
            case HceStateErrorNotSupported:
                notifyState(LibStateErrorNotSupported);
                break;
            case HceStateErrorGeneral:
                notifyState(LibStateErrorGeneral);
                break;
            default:
                notifyState(LibStateErrorGeneral);
                break;
        }
    }

    @Override
    public void notifyBusy(long applicationId, AddressingMode2 mode) {
        if (debugEnabled) { log("Callback: nfcConnectivityDidRemoveAid"); }
    }

    /**
     * Posts to the handler thread so that onLibAborted runs before the permit is freed; a new
     * enable or disable can therefore only start after the listener has seen the abort.
     */
    @Override
    public void notifyDisabled(final long applicationId, final AddressingMode2 mode) {
        if (debugEnabled) { log("Callback: nfcConnectivityDidEnableAid"); }

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) { listener.onLibAborted(libSource, applicationId, mode); }
                releaseLock();
            }
        });
    }

    /**
     * Semaphore.release adds a permit even if none was taken, so each acquire must be matched by
     * exactly one release, or two changes could be pending at once.
     */
    private void releaseLock() {
        lock.release();
    }

    /**
     * Forwards the exchange on the calling thread, unlike the permit-releasing callbacks, which
     * post to the handler.
     */
    @Override
    public void notifyDataWritten(long applicationId, AddressingMode2 mode, byte[] response, UUID reference) {
        if (listener != null) {
            listener.onLibExchange(LibSourceHce, applicationId, mode, response, reference);
        }
    }

    /**
     * Removes every AID through the service without taking the permit; on an emulator the service
     * is null and nothing happens.
     */
    public synchronized void deactivate() {
        if (hceService != null) {
            hceService.removeAllAids(false);
        }
    }

    /**
     * Same pattern as notifyDisabled: onLibStarted runs on the handler thread, and only then is
     * the permit freed.
     */
    @Override
    public void notifyEnabledChanged(final long applicationId, final AddressingMode2 mode) {
        if (debugEnabled) { log("Callback: nfcConnectivityDidDisableAid"); }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onLibStarted(libSource, applicationId, mode);
                }
                releaseLock();
            }
        });
    }

    @Override
    public void notifyDataReceived(long applicationId, AddressingMode2 mode, byte[] message, UUID reference) {
        if (listener != null) {
            listener.onLibData(LibSourceHce, applicationId, mode, message, reference);
        }
    }

    @Override
    public void notifyRemoved(UUID reference) {
        if (listener != null) {
            listener.onLibStopped(LibSourceHce, reference);
        }
    }

    /**
     * Acts only when the state differs from the stored adapterState, so two Off reports in a row
     * give a single LibStateErrorNotActivated. Turning on only records the state and notifies
     * nothing.
     */
    @Override
    public void notifyErrorEvent(NfcAdapterState state) {
        if (debugEnabled) {
            log("New HCE adapter state: " + state.toString());
        }
        if (state != adapterState) {
            switch (state) {
                case NfcAdapterStateOff:
                    adapterState = NfcAdapterState.NfcAdapterStateOff;
                    notifyState(LibStateErrorNotActivated);
                    break;
                case NfcAdapterStateOn:
                    adapterState = NfcAdapterState.NfcAdapterStateOn;
                    break;
            }
        }
    }

    @Override
    public void notifyEnabled(long applicationId, AddressingMode2 mode, UUID reference) {
        if (listener != null) {
            listener.handleLibRequest(LibSourceHce, applicationId, mode, reference);
        }
    }

    /**
     * Passes the response bytes to the service; on an emulator or before initialize it does
     * nothing and raises no error.
     */
    public synchronized void sendApdu(long applicationId, AddressingMode2 mode, byte[] apdu) {
        if (hceUnsupported) {
            return;
        }
        if (hceService == null) {
            return;
        }
        hceService.sendApduResponse(applicationId, mode, apdu);
    }

    /**
     * A null listener is refused with false, and the current listener is kept.
     */
    public synchronized boolean setListener(PluginCallback listener) {
        if (listener == null) {
            return false;
        }
        this.listener = listener;
        return true;
    }
}
