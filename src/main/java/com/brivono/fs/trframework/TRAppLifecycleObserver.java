package com.brivono.fs.trframework;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Observes application state changes coming from OS.
 */
class TRAppLifecycleObserver implements LifecycleObserver {

    public interface Listener {

        /**
         * The application state changed to or from background.
         *
         * @param appState The new application state
         */
        void onAppStateChanged(AppState appState);

        /**
         * The device changed idle mode.
         *
         * @param isIdleMode Whether its in idle mode or not.
         */
        void onIdleModeChanged(boolean isIdleMode);
    }

    private AppState appState = AppState.Unknown;
    private Context context;
    private static TRAppLifecycleObserver instance;
    private final List<Listener> listeners = new ArrayList<>();

    public TRAppLifecycleObserver(Context context) {
        this.context = context;
        // Registration is deferred to the main thread, so until this runs the state stays Unknown
        // and no idle or power-save broadcasts arrive.
        MainThreadExecutor.post(() -> {
            // Do this on main thread, since ProcessLifecycleOwner requires the main thread.
            ProcessLifecycleOwner.get().getLifecycle().addObserver(TRAppLifecycleObserver.this);
            setupBroadcastReceiver();
        });
    }

    /**
     * Get the current state of the application.
     *
     * @return The current state of the application.
     */
    public static AppState getAppState() {
        // Before init() has run, instance is null, the call lands in the catch and the result is
        // Unknown.
        try {
            return instance.getState();

        } catch (Exception e) {
            Logger2.log(TRAppLifecycleObserver.class, "getAppState", e);
            return AppState.Unknown;
        }
    }

    public static String getAppStateName() {
        return getAppState().name();
    }

    /**
     * Initialize the TRAppLifecycleObserver.
     */
    public static void init(Context context) {
        // Each call replaces the instance. Listeners added to an earlier instance are not carried
        // over.
        instance = new TRAppLifecycleObserver(context);
    }

    /**
     * Tell whether the application is in the background or not.
     *
     * @return True if its in the background; else false.
     */
    public static boolean isInBackground() {
        return getAppState() == AppState.Background;
    }

    public static boolean isDeviceLocked() {
        try {
            // Returns false when init() has not run or no KeyguardManager is available, the same
            // answer as "unlocked".
            if (instance != null && instance.context != null) {
                KeyguardManager myKM = (KeyguardManager) instance.context.getSystemService(Context.KEYGUARD_SERVICE);
                if (myKM != null) {
                    return myKM.isKeyguardLocked();
                }
            }
            return false;
        } catch (Exception e) {
            Logger2.log(TRAppLifecycleObserver.class, "isDeviceLocked", e);
            // On Exception, assume the device is not locked.
            return false;
        }
    }

    /**
     * Send the AppState event.
     */
    private void sendAppStateBroadcast() {
        // Receivers must match this action and extra key. The extra holds the enum name, for
        // example "Background".
        Intent appState = new Intent("AppStateChanged");
        appState.putExtra("ExtraAppState", this.appState.name());
        LocalBroadcastManager.getInstance(context).sendBroadcast(appState);
    }

    /**
     * Sets up the broadcast receiver.
     */
    private void setupBroadcastReceiver() {
        // If registration fails it is only logged. Idle-mode changes then never reach listeners,
        // but app-state changes still do.
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED); // Doze Mode changed.
            intentFilter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED); // Power save mode changed.
            BroadcastReceiver broadCastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    handleBroadcastEvent(context, intent);
                }
            };
            // Registered on the context passed to init(), so its lifetime bounds how long
            // broadcasts are received.
            context.registerReceiver(broadCastReceiver, intentFilter);
        } catch (Exception e) {
            Logger2.log(TRAppLifecycleObserver.class, "setupBroadcastReceiver", e);
        }
    }

    /**
     * The app has been created.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void created() {
        logLifecycleEvent("ON_CREATE");
    }

    /**
     * The app has been destroyed.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void destroyed() {
        logLifecycleEvent("ON_DESTROY");
        // Destroy is treated like stop. Both map to Background.
        changeAppState(AppState.Background);
    }

    /**
     * The app has resumed.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void resumed() {
        logLifecycleEvent("ON_RESUME");
        // Start and resume both map to Foreground. changeAppState skips the second, so listeners
        // hear it once.
        changeAppState(AppState.Foreground);
    }

    /**
     * The app has started.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void started() {
        logLifecycleEvent("ON_START");
        changeAppState(AppState.Foreground);
    }

    /**
     * The app has been stopped.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void stopped() {
        logLifecycleEvent("ON_STOP");
        changeAppState(AppState.Background);
    }

    /**
     * Register for callbacks when the app state changes or stuff.
     */
    public static void registerListener(Listener listener) {
        // A listener registered before init() is dropped without notice.
        if (instance != null) instance.addListener(listener);
    }

    /**
     * Gets the name of the locked state of the device.
     *
     * @return String If the device is locked, then return 'true' else 'false'.
     */
    public static String getDeviceLockedText() {
        return isDeviceLocked() ? "true" : "false";
    }

    /**
     * Checks to see if the device is in doze mode.
     *
     * @param context The context.
     * @return True if the device is in doze mode, false if not, or null if unknown.
     */
    private Boolean isIdleMode(Context context) {
        // Null means the PowerManager could not be obtained. Callers treat that as unknown rather
        // than false.
        PowerManager powerManager = getPowerManager(context);
        if (powerManager != null) {
            return powerManager.isDeviceIdleMode();
        }
        return null;
    }

    /**
     * Checks to see if the device is in battery saver mode.
     *
     * @param context The context.
     * @return True if the device is in Power Save mode, false if not, or null if unknown.
     */
    private Boolean isPowerSaveMode(Context context) {
        PowerManager powerManager = getPowerManager(context);
        if (powerManager != null) {
            return powerManager.isPowerSaveMode();
        }
        return null;
    }

    /**
     * Gets the Power Manager that can tell you our power states.
     *
     * @param context The context.
     * @return PowerManager or null.
     */
    private PowerManager getPowerManager(Context context) {
        if (context == null) {
            return null;
        }

        try {
            return (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        } catch (Exception e) {
            Logger2.log(TRAppLifecycleObserver.class, "getPowerManager", e);
            return null;
        }
    }

    /**
     * Gets the AppState.
     *
     * @return AppState, foreground, background or unknown.
     */
    public AppState getState() {
        return appState;
    }

    /**
     * Handles the broadcast event that may have been broadcasted.
     */
    private void handleBroadcastEvent(Context context, Intent intent) {
        try {
            Logger2.log(getClass(), "handleBroadcastEvent", "", intent);
            logMessage("handleBroadcastEvent", Logger2.intentToString(intent));
            if (intent != null) {
                String action = intent.getAction();
                // These literals equal the PowerManager action constants registered above. The
                // current state is read from PowerManager, not from the intent.
                if ("android.os.action.DEVICE_IDLE_MODE_CHANGED".equalsIgnoreCase(action)) {
                    Boolean isIdleMode = isIdleMode(context);
                    // Listeners hear of an idle change only when the state could be read.
                    if (isIdleMode != null) {
                        notifyListenersIdleModeChanged(isIdleMode);
                    }
                    logMessage("handleBroadcastEvent", "Idle Mode Changed to: " + getIdleModeText(context));

                } else if ("android.os.action.POWER_SAVE_MODE_CHANGED".equalsIgnoreCase(action)) {
                    // Power-save changes are only logged. No listener callback exists for them.
                    logMessage("handleBroadcastEvent", "Power Save Mode Changed to: " + getPowerSaveModeText(context));
                }
            }
        } catch (Exception e) {
            Logger2.log(TRAppLifecycleObserver.class, "handleBroadcastEvent", e);
        }
    }

    /**
     * Informs any listeners for app state changes.
     */
    private synchronized void notifyListenersAppStateChanged(AppState newAppState) {
        // Synchronized with addListener so the list is not modified during iteration. An exception
        // from one listener ends the loop, and later listeners miss the event.
        try {
            for (Listener listener : listeners) {
                listener.onAppStateChanged(newAppState);
            }
        } catch (Exception e) {
            Logger2.log(getClass(), "notifyListenersAppStateChanged", e);
        }
    }

    /**
     * Gets the text representation of whether the device is in power save mode or not.
     */
    private String getPowerSaveModeText(Context context) {
        Boolean isInPowerSaveMode = isPowerSaveMode(context);
        if (isInPowerSaveMode == null) {
            // The text form keeps unknown ("null") apart from false in the log.
            return "null";
        }
        return isInPowerSaveMode ? "true" : "false";
    }

    /**
     * Gets the text representation of whether the device has changed to idle mode or not.
     */
    private String getIdleModeText(Context context) {
        Boolean isIdleMode = isIdleMode(context);
        if (isIdleMode == null) {
            return "null";
        }
        return isIdleMode ? "true" : "false";
    }

    /**
     * Updates the appState if it's changed.
     */
    private void changeAppState(AppState newState) {
        // Repeated events for the same state are ignored, so broadcasts and callbacks fire only on
        // a real change.
        if (newState != appState) {
            logMessage("changeAppState", "Phone state changed from " + appState + " to " + newState);
            // Assigned before broadcasting, because sendAppStateBroadcast reads this.appState for
            // the extra.
            appState = newState;
            sendAppStateBroadcast();
            notifyListenersAppStateChanged(newState);
        }
    }

    /**
     * Logs the lifecycle events of interest.
     */
    private void logLifecycleEvent(String event) {
        Logger2.log(getClass(), "logLifecycleEvent", event);
    }

    public synchronized void addListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * Informs any listeners for idle mode changes.
     */
    private synchronized void notifyListenersIdleModeChanged(boolean isIdleMode) {
        // Same locking and early-exit-on-exception behavior as the app-state notification.
        try {
            for (Listener listener : listeners) {
                listener.onIdleModeChanged(isIdleMode);
            }
        } catch (Exception e) {
            Logger2.log(getClass(), "notifyListenersIdleModeChanged", e);
        }
    }

    private static void logMessage(String method, String message) {
        TRFramework.logFrameworkDebug(TRAppLifecycleObserver.class, method, message);
    }

}
