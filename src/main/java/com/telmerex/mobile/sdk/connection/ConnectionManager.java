/*
 * Tracks BLE reader sessions by device address and drives at most one connection attempt at a
 * time, bounded by a main-thread timeout, reporting the results to a SessionListener.
 * BleController callbacks add and remove map entries under lock. connectDevice, finishSession and
 * abortSession move sessions between the activeSession and pendingSession slots without locking.
 * beginSession schedules timeoutTask; finishSession and failActiveSession cancel it, and
 * failActiveSession disconnects the old session and reports onSessionFailed. The constructor
 * registers this object as the controller's callback, so events can arrive as soon as it returns.
 */
package com.telmerex.mobile.sdk.connection;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import com.telmerex.mobile.sdk.bluetooth.BluetoothReader;
import com.telmerex.mobile.sdk.ble4.BleConnectionError;
import com.telmerex.mobile.sdk.plugin2.PluginInterface;
import com.telmerex.mobile.sdk.controller.BleController;
import com.telmerex.mobile.sdk.ble.BleSessionCallback;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

public class ConnectionManager implements BleSessionCallback
{
    private final BleController bleController;
    /**
     * Created as a String to BluetoothReader map keyed by device address; every read and write of
     * it holds lock.
     */
    private final HashMap sessionsByAddress;
    private final SessionListener listener;

    /**
     * Private copy of the key material, passed to every BluetoothReader this class creates.
     */
    private final byte[] keyData;
    private final Object lock = new Object();

    /**
     * Bound to the main looper, so onTimeout always runs on the main thread whichever thread
     * scheduled it.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable timeoutTask = new Runnable()
    {
        public void run()
        {
            onTimeout();
        }
    };

    /**
     * activeSession is the current connectDevice attempt; pendingSession is a session that
     * finishSession released. The pending session is disconnected later, when a new attempt
     * starts, on abort, or when its device disconnects.
     */
    private BluetoothReader activeSession;
    private BluetoothReader pendingSession;

    /**
     * Last value passed to beginSession; used only in the timeout failure message.
     */
    private int timeoutMillis;

    private BluetoothReader createCentralSession(BluetoothDevice device)
    {
        PluginInterface type = PluginInterface.BLE_Central;
        return createSession(device, type);
    }

    private BluetoothReader findSession(BluetoothDevice device)
    {
        if (device == null)
            return null;

        synchronized (lock)
        {
            String address = device.getAddress();
            return (BluetoothReader) sessionsByAddress.get(address);
        }
    }

    /**
     * Returns true for any non-null device, whether or not an entry existed.
     */
    private boolean removeSession(BluetoothDevice device)
    {
        if (device == null)
            return false;

        synchronized (lock)
        {
            String address = device.getAddress();
            sessionsByAddress.remove(address);
            return true;
        }
    }

    public ConnectionManager(BleController bleController, byte[] keyData, SessionListener listener)
    {
        this.bleController = bleController;
        this.listener = listener;
        this.sessionsByAddress = new HashMap<String, BluetoothReader>(10);
        // The array copy keeps later changes to the caller's array away from sessions; a null
        // keyData throws NullPointerException here.
        this.keyData = keyData.clone();
        bleController.setCallback(this);

        this.timeoutMillis = 0;
        this.activeSession = null;
        this.pendingSession = null;
    }

    public BluetoothReader openSession(BluetoothDevice device, PluginInterface type)
    {
        BluetoothReader session = createSession(device, type);
        return session;
    }

    public BluetoothReader getSession(BluetoothDevice device)
    {
        BluetoothReader session = findSession(device);
        return session;
    }

    public boolean isActiveDevice(BluetoothDevice device)
    {
        BluetoothReader session = activeSession;
        if (session == null)
            return false;

        boolean result = session.getDevice().equals(device);
        return result;
    }

    /**
     * A fresh central session is built only to compare with the active one through
     * BluetoothReader.equals. On a match the controller is asked to connect it, and a refusal
     * fails the active session with GeneralError. The timeout already scheduled is left running.
     */
    public void handleConnectionLoss(BluetoothDevice device)
    {
        if (activeSession != null)
        {
            BluetoothReader session = createCentralSession(device);
            if (activeSession.equals(session))
            {
                boolean reconnecting = bleController.connect(session);
                if (!reconnecting)
                    failActiveSession(BleConnectionError.GeneralError);
            }
        }
    }

    public boolean connectDevice(BluetoothDevice device, int timeoutMillis)
    {
        if (bleController == null)
            return false;

        BluetoothReader session = createCentralSession(device);
        if (activeSession != null)
        {
            // Asking again for the device already being connected returns true without restarting
            // the timer.
            boolean duplicate = session.equals(activeSession);
            if (duplicate)
                return true;

            failActiveSession(BleConnectionError.AbortByApp);
        }

        // pendingSession is cleared before it is disconnected, so the re-entrant
        // onDeviceDisconnected does not handle it a second time.
        if (pendingSession != null)
        {
            BluetoothReader oldSession = pendingSession;
            pendingSession = null;
            startSession(oldSession);
        }

        activeSession = session;

        boolean started = beginSession(session, timeoutMillis);
        // failActiveSession disconnects the new session and reports GeneralError; false is then
        // returned to the caller.
        if (!started)
            failActiveSession(BleConnectionError.GeneralError);

        return started;
    }

    /**
     * Succeeds only when the UUID belongs to a registered session equal to the active one. That
     * session is closed and kept as pending rather than disconnected.
     */
    public boolean finishSession(UUID sessionUuid)
    {
        if (activeSession == null)
            return false;

        BluetoothReader session = findSessionByUuid(sessionUuid);
        if (session == null)
            return false;

        boolean active = activeSession.equals(session);
        if (!active)
            return false;

        session.close();
        cancelTimeout();

        pendingSession = activeSession;
        activeSession = null;

        return true;
    }

    public void abortSession()
    {
        if (activeSession != null)
            failActiveSession(BleConnectionError.AbortByApp);

        if (pendingSession != null)
        {
            BluetoothReader oldSession = pendingSession;
            pendingSession = null;
            startSession(oldSession);
        }
    }

    private BluetoothReader createSession(BluetoothDevice device, PluginInterface type)
    {
        BluetoothReader session = new BluetoothReader(device, keyData, type);
        return session;
    }

    private boolean addSession(BluetoothDevice device, PluginInterface type)
    {
        if (device == null)
            return false;

        synchronized (lock)
        {
            BluetoothReader session = createSession(device, type);
            String address = device.getAddress();
            // put replaces any earlier session registered for the same address.
            sessionsByAddress.put(address, session);
            return true;
        }
    }

    /**
     * Linear scan under lock that returns the first session whose reader UUID matches; a session
     * with a null UUID throws NullPointerException.
     */
    private BluetoothReader findSessionByUuid(UUID uuid)
    {
        if (uuid == null)
            return null;

        synchronized (lock)
        {
            Collection<BluetoothReader> sessions = sessionsByAddress.values();
            Iterator<BluetoothReader> iter = sessions.iterator();
            while (iter.hasNext())
            {
                BluetoothReader session = iter.next();
                UUID sessionUuid = session.getReaderUuid();
                boolean found = sessionUuid.equals(uuid);
                if (found)
                    return session;
            }

            return null;
        }
    }

    @Override
    public void onDeviceConnected(BluetoothDevice device)
    {
        // Sessions registered by this callback get BLE_Unknown, not the central type that
        // connectDevice builds for comparison.
        boolean added = addSession(device, PluginInterface.BLE_Unknown);
        if (!added)
            return;

        BluetoothReader session = getSession(device);
        listener.onSessionOpened(session);
    }

    private void onTimeout()
    {
        failActiveSession(BleConnectionError.Timeout);
    }

    @Override
    public void onDeviceDisconnected(BluetoothDevice device)
    {
        // Disconnects of devices without a registered session are ignored.
        BluetoothReader session = getSession(device);
        if (session == null)
            return;

        if (activeSession != null)
        {
            // comparison result is not used
            session.equals(activeSession);
        }

        if (pendingSession != null)
        {
            boolean equal = session.equals(pendingSession);
            if (equal)
            {
                BluetoothReader oldSession = pendingSession;
                pendingSession = null;
                startSession(oldSession);
            }
        }

        // The listener is told for every non-null device, because removeSession does not report
        // whether an entry existed.
        boolean removed = removeSession(device);
        if (removed)
            listener.onSessionClosed(session);
    }

    /**
     * activeSession is cleared before startSession so re-entrant disconnect handling never sees it
     * as active. Example: Timeout with timeoutMillis 5000 gives "timeout of 5000 milliseconds
     * reached"; GeneralError gives "Unknown error".
     */
    private void failActiveSession(BleConnectionError error)
    {
        if (activeSession == null)
            return;

        cancelTimeout();

        BluetoothReader oldSession = activeSession;
        activeSession = null;
        startSession(oldSession);

        String errorStr = "Unknown error";
        if (error == BleConnectionError.Timeout)
            errorStr = "timeout of " + timeoutMillis + " milliseconds reached";
        else if (error == BleConnectionError.AbortByApp)
            errorStr = "aborted by app";

        listener.onSessionFailed(oldSession, error, errorStr);
    }

    /**
     * Asks the controller to disconnect; when it returns true, the disconnect handling runs at
     * once instead of waiting for the callback, and that result is returned.
     */
    private boolean startSession(BluetoothReader session)
    {
        if (session == null)
            return false;

        boolean connected = bleController.disconnect(session);
        if (connected)
            onDeviceDisconnected(session.getDevice());

        return connected;
    }

    private boolean beginSession(BluetoothReader session, int timeoutMillis)
    {
        if (session == null)
            return false;

        // Stored before connecting, so a later timeout message shows the limit of this attempt.
        this.timeoutMillis = timeoutMillis;

        boolean connected = bleController.connect(session);
        if (!connected)
            return false;

        // The timer is scheduled only after the controller accepts the connect.
        scheduleTimeout(timeoutMillis);
        return true;
    }

    private void scheduleTimeout(int millis)
    {
        handler.postDelayed(timeoutTask, millis);
    }

    private void cancelTimeout()
    {
        handler.removeCallbacks(timeoutTask);
    }
}
