package com.brivono.fs.trframework;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The framework's entry point: authorize the phone with the server, sync its keys, list the devices
 * it may open, discover them over BLE and open them.
 * <p>
 * The server client key is read from the application's manifest meta-data
 * {@value #CLIENT_KEY_META_DATA} (hex); the sync server's host is the sync URL given to
 * {@link #setAuthorizationCode}.
 */
public class TRFramework
{
    public static final String VERSION_STRING = "4.2.0";
    static final String CLIENT_KEY_META_DATA = "com.brivono.fs.trframework.CLIENT_KEY";

    public interface TRErrorDelegate
    {
        void onComplete(TRError error);
    }

    public interface TRDeviceListDelegate
    {
        void onComplete(ArrayList<TRDevice> devices, TRError error);
    }

    public interface TRPrimaryOpenDelegate
    {
        void onComplete(DKPrimaryOpenResponse response);
    }

    /** A task computing one number (or the error that stopped it). */
    abstract class LongResultTask
    {
        protected abstract Pair<Long, TRFrameworkError> computeLongResult();
    }

    private static TRFramework shared;

    private final Context context;
    private final DeviceScanner deviceScanner;
    private boolean syncActive;

    private TRFramework(Context context)
    {
        this.context = context;
        this.deviceScanner = new DeviceScanner(context, new BluetoothStateMonitor(context));
    }

    //------------------------------------------------------------------ life cycle

    /**
     * Opens the framework's database with the framework code and makes the shared instance.
     *
     * @return null, or the error that stopped the initialisation
     */
    public static synchronized TRError initFramework(Context context, String frameworkCode)
    {
        if (shared != null)
        {
            return null;
        }
        if (context == null || ArgumentValidator.isNullOrEmpty(frameworkCode))
        {
            return TRError.invalidParam("frameworkCode", "The framework code must not be empty.");
        }
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        try
        {
            TRDatabase.open(appContext, frameworkCode);
        }
        catch (Exception ex)
        {
            return new TRError(TRFrameworkError.TRFrameworkErrorInitFailureIncorrectPassword, ex);
        }
        SessionStore.initialize(appContext.getFilesDir());
        TRServer.initialize(appContext);
        TRAppLifecycleObserver.init(appContext);
        shared = new TRFramework(appContext);
        return null;
    }

    /** Drops the shared instance and deletes the framework's database. */
    public static synchronized void resetSharedFramework(Context context)
    {
        if (shared != null)
        {
            shared.deviceScanner.stopDiscovery();
            shared = null;
        }
        TRDataCache.getInstance().clearAll();
        TRDatabase.reset(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    public static synchronized TRFramework sharedInstance()
    {
        return shared;
    }

    static String clientKeyHex(Context context)
    {
        try
        {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            String key = metaData != null ? metaData.getString(CLIENT_KEY_META_DATA) : null;
            return key != null ? key : "CLIENT_KEY_HEX_PLACEHOLDER";
        }
        catch (Exception ex)
        {
            return "CLIENT_KEY_HEX_PLACEHOLDER";
        }
    }

    //------------------------------------------------------------------ features and parts

    public boolean hasFeature(TRFeature feature)
    {
        return feature != null;
    }

    static boolean supportsFeature(TRFeature feature)
    {
        TRFramework framework = sharedInstance();
        return framework != null && framework.hasFeature(feature);
    }

    /** Background scanning with a PendingIntent; this framework scans in the foreground only. */
    static boolean isPassiveScanningActive()
    {
        return false;
    }

    static DeviceScanner getDeviceScanner()
    {
        TRFramework framework = sharedInstance();
        return framework != null ? framework.deviceScanner : null;
    }

    static UUBluetoothScanner getBluetoothScanner()
    {
        DeviceScanner scanner = getDeviceScanner();
        return scanner != null ? scanner.bluetoothScanner : null;
    }

    SessionConfig createBrokerSessionConfig()
    {
        return new SessionConfig(context);
    }

    static void logFrameworkDebug(Class source, String method, String message, Object... args)
    {
        String text = message;
        if (args != null && args.length > 0)
        {
            try
            {
                text = String.format(Locale.US, message, args);
            }
            catch (Exception ignored)
            {
            }
        }
        Logger2.debug(source, method, text);
    }

    //------------------------------------------------------------------ authorization and sync

    /**
     * Authorizes the phone with an invitation code (Base32) at the sync server and downloads its keys.
     *
     * @param authorizationCode the invitation code
     * @param syncUrl           host (and port) of the sync server
     * @param userPin           the pin the user opens locks with
     */
    public void setAuthorizationCode(String authorizationCode, String syncUrl, String userPin, TRErrorDelegate delegate)
    {
        TRDatabase db = TRDatabase.sharedInstance();
        byte[] authorizationId = authorizationCode != null ? CryptoUtil.decodeBase32(authorizationCode.replace(" ", "").toUpperCase(Locale.US)) : null;
        if (authorizationId == null || authorizationId.length == 0)
        {
            notifyError(delegate, new TRError(TRFrameworkError.TRFrameworkErrorInvalidAuthCode));
            return;
        }
        if (ArgumentValidator.isNullOrEmpty(syncUrl))
        {
            notifyError(delegate, TRError.invalidParam("syncUrl", "The sync URL must not be empty."));
            return;
        }
        if (db.hasAuthorizedWithServer())
        {
            notifyError(delegate, new TRError(TRFrameworkError.TRFrameworkErrorAlreadyAuthorized));
            return;
        }
        db.saveDns(hostOf(syncUrl));
        db.saveAuthorizationId(authorizationId);
        db.saveEncryptionKey(CryptoUtil.hashUtf16(authorizationCode));
        db.savePendingUserPin(userPin);

        TRSyncRequest request = TRSyncRequest.requestWithSyncType(TRSyncType.TRSyncTypeFull);
        // a refused code stays until removeAuthorizations, as TRError's recovery suggestion asks: the next sync reports it again
        request.setSyncCompletedCallback(error -> notifyError(delegate, error));
        requestSyncWithServer(request);
    }

    /** The host[:port] requests go to (https://{host}/api/...): the sync URL without scheme and path. */
    static String hostOf(String syncUrl)
    {
        String host = syncUrl.trim();
        int scheme = host.indexOf("://");
        if (scheme >= 0)
        {
            host = host.substring(scheme + 3);
        }
        int path = host.indexOf('/');
        return path >= 0 ? host.substring(0, path) : host;
    }

    public String getSyncUrl()
    {
        return TRDatabase.sharedInstance().getDns();
    }

    /** The serial number the server gave this phone's key, or null before authorization. */
    public String getLocalDeviceSerialNumber()
    {
        TRDatabase db = TRDatabase.sharedInstance();
        return db.hasAuthorizedWithServer() ? String.valueOf(db.getKeySerialNumber()) : null;
    }

    /** Syncs with the server: authorizes if needed, uploads the phone's records, downloads keys and data. */
    public void requestSyncWithServer(TRSyncRequest request)
    {
        final TRErrorDelegate callback = request.getSyncCompletedCallback();
        synchronized (this)
        {
            if (syncActive)
            {
                notifyError(callback, new TRError(TRFrameworkError.TRFrameworkErrorSyncActive));
                return;
            }
            syncActive = true;
        }
        TRServer server = TRServer.getInstance();
        server.performSync(request, syncError -> {
            if (syncError != null || !request.hasServerChanges())
            {
                finishSync(callback, syncError);
                return;
            }
            server.requestGeoLocationCookieSet(null, cookieError -> finishSync(callback, cookieError));
        });
    }

    private void finishSync(TRErrorDelegate callback, TRError error)
    {
        synchronized (this)
        {
            syncActive = false;
        }
        TRDataCache.getInstance().clearAll();
        deviceScanner.reloadCredentialsFromDb();
        notifyError(callback, error);
    }

    /** Lists the devices the phone holds a key for, from the credentials stored at the last sync. */
    public void listAuthorizedDevices(TRDeviceListDelegate delegate)
    {
        ArrayList<TRDevice> devices = new ArrayList<>();
        TRError error = null;
        try
        {
            for (CookieRecord cookie : TRDatabase.sharedInstance().listDeviceAuthorizationCookies())
            {
                TRDevice device = new TRDevice();
                device.update(null, cookie, null);
                devices.add(device);
            }
        }
        catch (Exception ex)
        {
            error = new TRError(TRFrameworkError.TRFrameworkErrorUndefined, ex);
        }
        final TRError result = error;
        if (delegate != null)
        {
            MainThreadExecutor.runOnMainThread(() -> delegate.onComplete(devices, result));
        }
    }

    /** Forgets the authorization, the keys and everything synced with them. */
    public void removeAuthorizations(TRErrorDelegate delegate)
    {
        deviceScanner.stopDiscovery();
        TRDatabase.sharedInstance().clearAuthorization();
        TRDataCache.getInstance().clearAll();
        notifyError(delegate, null);
    }

    //------------------------------------------------------------------ discovery and opening

    public void startDiscovery(TRDiscoveryRequest request)
    {
        deviceScanner.startDiscovery(request, createBrokerSessionConfig());
    }

    public void stopDiscovery()
    {
        deviceScanner.stopDiscovery();
    }

    public TRDiscoveryRequest getActiveDiscovery()
    {
        return deviceScanner.getDiscoveryRequest();
    }

    /** Connects to the request's device, authenticates with its pin and opens it. */
    public void primaryOpen(DKPrimaryOpenRequest request, TRPrimaryOpenDelegate delegate)
    {
        TRError error = request != null ? request.validateInputs() : TRError.invalidParam("request", "Request must not be nil.");
        if (error != null)
        {
            respond(delegate, request, error);
            return;
        }
        TRBrokerSession session = SessionRegistry.obtainSession(request.device.getPeripheral(), request);
        if (session.sessionLocked)
        {
            respond(delegate, request, new TRError(TRFrameworkError.TRFrameworkErrorDeviceActive));
            return;
        }
        session.sessionLocked = true;
        final boolean[] done = new boolean[1];
        session.sessionStartListener = s -> s.authenticate(request);
        session.sessionAuthenticatedListener = s -> s.obtainKeyAndNotify((openError, result) -> {
            done[0] = true;
            s.endSession();
            respond(delegate, request, openError);
        });
        session.sessionEndedListener = (s, record) -> {
            if (!done[0])
            {
                done[0] = true;
                TRError endError = TRError.fromKeyboxState(record);
                respond(delegate, request, endError != null ? endError : new TRError(TRFrameworkError.TRFrameworkErrorDeviceCommunicationFailure));
            }
        };
        SessionConfig config = createBrokerSessionConfig();
        config.device = request.device;
        config.operationRequest = request;
        config.state = OperationType.ObtainKey;
        session.startSession(config);
    }

    private static void respond(TRPrimaryOpenDelegate delegate, DKPrimaryOpenRequest request, TRError error)
    {
        if (delegate != null)
        {
            DKPrimaryOpenResponse response = new DKPrimaryOpenResponse(request, request != null ? request.device : null, error, null, null);
            MainThreadExecutor.runOnMainThread(() -> delegate.onComplete(response));
        }
    }

    private static void notifyError(TRErrorDelegate delegate, TRError error)
    {
        if (delegate != null)
        {
            MainThreadExecutor.runOnMainThread(() -> delegate.onComplete(error));
        }
    }
}
