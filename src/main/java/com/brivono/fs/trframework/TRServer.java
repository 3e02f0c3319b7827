/*
 * Runs the client's HTTPS conversations with the sync server as chains of asynchronous requests.
 * Each step starts from the previous step's completion callback, and the chain stops at the first
 * error. Authenticated calls go through executeRequestWithAuthCheck, which builds headers from a
 * ServerAuthSession, encrypts JSON bodies when the session asks for it, and checks the auth and
 * body envelopes. It then hands the decoded body to a per-call ResponseParser, which usually
 * writes into TRDatabase, logs timing to the debug log table and completes the delegate. The
 * activeRequest field allows one such request in flight, so chained calls must start only after
 * the previous one finishes. The singleton must be set up with initialize before getInstance
 * returns anything but null, and performSync tags the requests of one sync with a per-sync GUID.
 */
package com.brivono.fs.trframework;

import android.content.Context;
import android.location.Location;
import android.util.Base64;
import android.util.JsonReader;

import com.brivono.fs.trframework.TRFramework.TRErrorDelegate;

import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton holding the client key, the Android context, and the per-sync and per-RTC-request
 * state that the request chains share; apart from getInstance its methods are not synchronized, so
 * chains are expected to run one at a time.
 */
final class TRServer
{
    /**
     * Receives the outcome of requestRtcUpdateCookie. The data and dateTime arguments are the
     * cookie bytes and server time read from the reply, or null and 0 when the request failed or
     * the reply lacked them.
     */
    public interface TRRtcUpdateCookieDelegate
    {
        void onComplete(TRError error, byte[] data, long dateTime);
    }

    /**
     * Receives an error or a result object; fetchMetering passes the server's JSON array here, or
     * null together with the error.
     */
    protected interface TRObjectDelegate
    {
        void onComplete(TRError error, Object object);
    }

    /**
     * Set only by initialize; getInstance returns null until then.
     */
    private static TRServer self;

    /**
     * Client key passed to the context of every request.
     */
    private final byte[] clientKeyBytes;

    /**
     * Random id set at the start of performSync and written as SyncGuid into the debug info of
     * each request made through executeRequestWithAuthCheck; finishOperation clears it after the
     * sync delegate has run.
     */
    private String syncGuid;
    /**
     * Scratch slots that the DeviceRTC parser fills and its completion reads; they are reset to
     * null and 0 before each request and again after the delegate runs.
     */
    private byte[] rtcCookieData;
    private long rtcServerTime;
    /**
     * Application context used for device info in KeyInfo and for the Android ID handed to each
     * ServerAuthSession.
     */
    private final Context context;
    /**
     * Request currently in flight through executeRequestWithAuthCheck, or null; while it is set,
     * further calls there fail at once with NetworkApiCallActive instead of waiting.
     */
    private RequestConfig activeRequest = null;

    private TRServer(final Context context)
    {
        this.context = context;
        // The client key arrives as hex from TRFramework and is decoded once here, so every
        // request session reuses the same bytes.
        this.clientKeyBytes = ArgumentValidator.hexToBytes(TRFramework.clientKeyHex(context));
    }

    public static void initialize(final Context context)
    {
        // Replaces any earlier instance, which drops its sync GUID, RTC scratch values and
        // active-request marker.
        TRServer.self = new TRServer(context);
    }


    private String getInventoryBaseUrl()
    {
        // Inventory calls use a separate host from getInventoryDns and the versioned path
        // api/ver1/, unlike buildUrl, which uses getDns and api/.
        return String.format(Locale.US, "https://%s/api/ver1/", TRDatabase.sharedInstance().getInventoryDns());
    }

    public static synchronized TRServer getInstance()
    {
        return self;
    }

    /**
     * Runs a full sync in four stages: authorize when no KPIN token is stored, push local changes,
     * pull server changes, then the pin-code data stage. An error in any stage ends the chain
     * through finishOperation. The request's hasLocalChanges and hasServerChanges flags decide
     * which stages do network work.
     */
    public void performSync(final TRSyncRequest request, final TRErrorDelegate delegate)
    {
        // A fresh GUID per sync lets the debug log rows written during one sync be grouped; only
        // finishOperation clears it.
        this.syncGuid = ArgumentValidator.randomUuid();

        authorizeIfNeeded((authError) ->
        {
            if (authError != null)
            {
                finishOperation(delegate, authError);
                return;
            }

            pushLocalChanges(request, (localChangesError) ->
            {
               if (localChangesError != null)
               {
                   finishOperation(delegate, localChangesError);
                   return;
               }

               pushSyncChanges(request, (syncChangesError) ->
               {
                   if (syncChangesError != null)
                   {
                       finishOperation(delegate, syncChangesError);
                       return;
                   }

                   // The final stage's result, null included, goes to the delegate unchanged, so a
                   // null error means every stage finished.
                   syncPinCodeData(request, (syncPinCodeError) ->
                   {
                       finishOperation(delegate, syncPinCodeError);
                   });
               });
            });
        });
    }

    /**
     * Skips the Authorize call when a KPIN token is already stored; either way the delegate gets
     * its answer through safelyFinishOperation.
     */
    public void authorizeIfNeeded(TRErrorDelegate delegate)
    {
        if (TRDatabase.sharedInstance().getKPinToken() == null)
        {
            authorize((authError) ->
            {
                safelyFinishOperation(delegate, authError);
            });
        }
        else
        {
            safelyFinishOperation(delegate, null);
        }
    }

    private void authorize(final TRErrorDelegate delegate)
    {
        // Authorize sends no body. The parser requires all four fields and an AuthID equal to the
        // one already stored before it persists anything.
        executeRequest("Authorize", "GET", null, null, null, (HttpResponse response, Object body) ->
        {
            TRError error = null;
            long keySerialNumber = -1;
            byte[] authId;
            byte[] clientEncryptionKey;
            byte[] unencryptedKPin;

            if (body instanceof JSONObject)
            {
                final JSONObject json = (JSONObject) body;
                authId = JsonUtil.getBytes(json, "AuthID");
                clientEncryptionKey = JsonUtil.getBytes(json, "ClientEncryptionKey");
                unencryptedKPin = JsonUtil.getBytes(json, "UnencryptedKPIN");
                // The value -1 is the missing-field default, so a server that really sends -1 is
                // treated as if KeySerialNumber were absent.
                keySerialNumber = JsonUtil.getLong(json, "KeySerialNumber", -1L);
                final byte[] authorizationId = TRDatabase.sharedInstance().getAuthorizationId();

                if (authId == null)
                {
                    error = TRError.missingBodyFieldError("AuthID", response);
                }
                else if (clientEncryptionKey == null)
                {
                    error = TRError.missingBodyFieldError("ClientEncryptionKey", response);
                }
                else if (unencryptedKPin == null)
                {
                    error = TRError.missingBodyFieldError("UnencryptedKPIN", response);
                }
                else if (keySerialNumber == -1)
                {
                    error = TRError.missingBodyFieldError("KeySerialNumber", response);
                }
                else if (!Arrays.equals(authId, authorizationId))
                {
                    error = TRError.serverError(TRServerErrorCode.TRServerErrorCodeAuthorizationIdMismatch, response, null);
                }
            }
            else
            {
                error = TRError.serverError(TRServerErrorCode.TRServerErrorCodeUnexpectedResponse, response, null);
                authId = null;
                clientEncryptionKey = null;
                unencryptedKPin = null;
            }

            // The database is written only when every check passed, so a rejected reply leaves the
            // earlier authorization id, keys and token in place.
            if (error == null)
            {
                final TRDatabase db = TRDatabase.sharedInstance();
                db.saveAuthorizationId(authId);
                db.saveEncryptionKey(clientEncryptionKey);
                db.saveKPinToken(unencryptedKPin);
                db.saveKPinEncrypted(JsonUtil.getBytes((JSONObject) body, "EncryptedKPIN"));
                db.saveKeySerialNumber(keySerialNumber);
            }
            return error;
        }, delegate);
    }

    /**
     * Marks every stored debug log pending first, then uploads them in batches of 500.
     */
    private void prepareDebugLogUpload(final TRErrorDelegate delegate)
    {
        TRDatabase.sharedInstance().markAllDebugLogsPending();
        uploadDebugLogs(500, delegate);
    }

    /**
     * Builds the KeyInfo document from device facts, the library version and the current time, and
     * sends it with PUT. No parser is passed, so the reply is checked only by the shared envelope
     * steps.
     */
    private void sendKeyInfo(final TRErrorDelegate delegate)
    {
        final JSONObject obj = new JSONObject();
        JsonUtil.put(obj, "Platform", DeviceInfo.getDeviceModel());
        JsonUtil.put(obj, "OSVersion", DeviceInfo.getOsVersion());
        JsonUtil.put(obj, "AppName", DeviceInfo.getAppName(context));
        JsonUtil.put(obj, "AppVersion", DeviceInfo.getAppVersion(context));
        JsonUtil.put(obj, "ScreenSize", DeviceInfo.getScreenSize(context));
        JsonUtil.put(obj, "LibraryVersion", TRFramework.VERSION_STRING);
        JsonUtil.put(obj, "DateModifiedKeyTime", DateFormatter.formatDefault(System.currentTimeMillis()));
        final JSONArray clientMetaDataList = new JSONArray();
        // Each stored metadata pair becomes an object with Key and Value; an empty map sends an
        // empty ClientMetaData array.
        final HashMap<String, String> clientMetaData = TRDatabase.sharedInstance().getAllClientMetaData();

        for (final String key : clientMetaData.keySet())
        {
            final JSONObject clientMetaData1 = new JSONObject();
            JsonUtil.put(clientMetaData1, "Key", key);
            JsonUtil.put(clientMetaData1, "Value", clientMetaData.get(key));
            clientMetaDataList.put(clientMetaData1);
        }
        JsonUtil.put(obj, "ClientMetaData", clientMetaDataList);
        final String pin = TRDatabase.sharedInstance().getPendingUserPin();

        // The Pin field is added only when a pending PIN is set, so a null or empty PIN leaves it
        // out of the body.
        if (ArgumentValidator.isNotEmpty(pin))
        {
            JsonUtil.put(obj, "Pin", pin);
        }
        executeRequest("KeyInfo", "PUT", null, JsonUtil.toBytes(obj, "UTF-8"), "application/json", null, delegate);
    }

    private void uploadDeviceEntities(final TRErrorDelegate delegate)
    {
        // Reads every stored device entity and sends them one at a time; each one is deleted
        // locally after its PUT succeeds.
        final ArrayList<DeviceEntityRecord> entityList = TRDatabase.sharedInstance().listAllDeviceEntities();
        pushDeviceEntitiesSequentially(entityList, delegate);
    }

    private void uploadTrackings(final TRErrorDelegate delegate)
    {
        // Uploads tracking records oldest first, in batches of up to 500.
        uploadOldestTrackings(500, delegate);
    }

    private void uploadBeaconLogsNow(final TRErrorDelegate delegate)
    {
        // Without the BeaconLogging feature this step reports success without touching the beacon
        // table. With it, the cutoff is taken now, so entries stored while the upload runs wait
        // for a later sync.
        if (TRFramework.supportsFeature(TRFeature.BeaconLogging))
        {
            uploadBeaconLogsBefore(500, System.currentTimeMillis(), delegate);
        }
        else
        {
            safelyFinishOperation(delegate, null);
        }
    }

    private void fetchPublicKeys(final TRErrorDelegate delegate)
    {
        // Keys are fetched only when the PublicKeys feature is on and at least one of the two
        // phone keys is missing; otherwise the step succeeds at once.
        if (TRFramework.supportsFeature(TRFeature.PublicKeys) &&
            (!TRDatabase.sharedInstance().hasPhonePublicKey() || !TRDatabase.sharedInstance().hasPhonePrivateKey()))
        {
            executeRequest("KeyPKIKey", "GET", null, null, null, (HttpResponse response, Object body) ->
            {
                if (body instanceof JSONObject)
                {
                    final JSONObject json = (JSONObject)body;
                    // Both keys and the environment key list are saved as read from the reply;
                    // absent fields are not treated as an error here.
                    final byte[] publicKey = JsonUtil.getBytes(json, "PublicKey");
                    final byte[] privateKey = JsonUtil.getBytes(json, "PrivateKey");

                    TRDatabase.sharedInstance().savePhonePublicKey(publicKey);
                    TRDatabase.sharedInstance().savePhonePrivateKey(privateKey);
                    TRDatabase.sharedInstance().saveEnvironmentKeys(JsonUtil.parseList(EnvironmentKeyRecord.class, JsonUtil.getJsonArray(json, "EnvironmentKeys")));
                    return null;
                }
                return TRError.serverError(TRServerErrorCode.TRServerErrorCodeUnexpectedResponse, response, null);
            }, delegate);
        }
        else
        {
            safelyFinishOperation(delegate, null);
        }
    }

    /**
     * Upload chain for local changes: KeyInfo, then tracking batches, then beacon logs, then debug
     * logs. Any error ends the chain with that error, and without local changes the chain succeeds
     * at once.
     */
    private void pushLocalChanges(final TRSyncRequest request, final TRErrorDelegate delegate)
    {
        if (request.hasLocalChanges())
        {
            sendKeyInfo((appError) ->
            {
                if (appError != null)
                {
                    safelyFinishOperation(delegate, appError);
                    return;
                }
                uploadTrackings((appError2) ->
                {
                   if (appError2 != null)
                   {
                       safelyFinishOperation(delegate, appError2);
                   }
                   else
                   {
                       uploadBeaconLogsNow((TRError appError4) ->
                       {
                           if (appError4 != null)
                           {
                               safelyFinishOperation(delegate, appError4);
                           }
                           else
                           {
                               // The debug log step receives the outer delegate directly, so its
                               // outcome ends this stage.
                               prepareDebugLogUpload(delegate);
                           }
                       });
                   }
                });
            });
        }
        else
        {
            safelyFinishOperation(delegate, null);
        }
    }

    private void pushSyncChanges(final TRSyncRequest request, final TRErrorDelegate delegate)
    {
        // don't download reference data if the server didn't indicate any changes
        if (request.hasServerChanges())
        {
            // Order of steps: key config, device names for the owners named in the request, the
            // owner data exchange, then public keys. Each step starts only after the previous one
            // succeeded.
            downloadKeyConfig((error) ->
            {
                if (error != null)
                {
                    safelyFinishOperation(delegate, error);
                    return;
                }
                // The owner id list is consumed by downloadDeviceNamesForOwners, which removes
                // entries as it goes.
                downloadDeviceNamesForOwners(request.getOwnerIds(), (TRError error1) ->
                {
                    if (error1 != null)
                    {
                        safelyFinishOperation(delegate, error1);
                        return;
                    }
                    uploadOwnerData((TRError error2) ->
                    {
                        if (error2 != null)
                        {
                            safelyFinishOperation(delegate, error2);
                            return;
                        }
                        fetchPublicKeys(delegate);
                    });
                });
            });
        }
        else
        {
            safelyFinishOperation(delegate, null);
        }
    }

    private void uploadRemoteProgramming(final TRErrorDelegate delegate)
    {
        uploadRemoteProgrammingCompletions(500, delegate);
    }

    /**
     * Sends remote programming completions in batches: it reads up to batchSize rows, posts them,
     * deletes them on success and calls itself again. The loop ends when the query returns nothing
     * or a request fails. Example: 1200 rows with a batch of 500 give posts of 500, 500 and 200,
     * after which an empty query completes with null.
     */
    private void uploadRemoteProgrammingCompletions(final long batchSize, final TRErrorDelegate delegate)
    {
        final ArrayList<RemoteProgrammingCompletionRecord> list = TRDatabase.sharedInstance().queryMultipleObjects(
            RemoteProgrammingCompletionRecord.class, null, null, null, String.valueOf(batchSize));
        if (list == null || list.size() == 0)
        {
            safelyFinishOperation(delegate, null);
            return;
        }

        executeRequest("RemoteProgramming", "POST", null, JsonUtil.toBytes(list, "UTF-8"), "application/json",
        (HttpResponse response, Object body) ->
        {
            if (response.isSuccess())
            {
                TRDatabase.sharedInstance().deleteRemoteProgrammingCompletionList(list);
            }
            return null;
        }, (error) ->
        {
            // Recursing only from the completion keeps batches strictly one after another, which
            // the single activeRequest slot requires.
            if (error == null)
            {
                uploadRemoteProgrammingCompletions(batchSize, delegate);
            }
            else
            {
                safelyFinishOperation(delegate, error);
            }
        });
    }

    /**
     * Runs only when there are local changes: device entities first, then remote programming
     * completions.
     */
    private void uploadDevicesAndRemoteProgramming(final TRSyncRequest request, final TRErrorDelegate delegate)
    {
        if (request.hasLocalChanges())
        {
            uploadDeviceEntities((TRError error1) ->
            {
               if (error1 != null)
               {
                   safelyFinishOperation(delegate, error1);
                   return;
               }
               uploadRemoteProgramming(delegate);
            });
        }
        else
        {
            safelyFinishOperation(delegate, null);
        }
    }

    /**
     * Sends all stored owner data, or no body when there is none, and takes the JSON array in the
     * reply as the new full owner list.
     */
    void uploadOwnerData(final TRErrorDelegate delegate)
    {
        final ArrayList<OwnerData> ownerData = TRDatabase.sharedInstance().listAllOwnerData();
        final byte[] body = (ownerData == null || ownerData.size() <= 0) ? null :
        JsonUtil.toBytes(ownerData, "UTF-8");
        executeRequest("OwnerData", "POST", null, body, "application/json",
            (HttpResponse response, Object body1) ->
            {
               if (body1 instanceof JSONArray)
               {
                   TRDatabase db = TRDatabase.sharedInstance();
                   // Both owner tables are emptied before the insert, so owners missing from the
                   // reply are removed locally.
                   db.delete("tr_owner_data", null, null);
                   db.delete("tr_owner_photo", null, null);

                   ArrayList<JSONObject> objects = JsonUtil.toJsonObjects((JSONArray) body1);
                   ArrayList<OwnerData> owners = JsonUtil.parseList(OwnerData.class, objects);
                   db.bulkInsert(OwnerData.class, owners);

                   // Called once the new owner rows are in the table and before the photos are
                   // inserted.
                   db.updateProtobufOwnerIds();

                   ArrayList<OwnerImageSource> photos = new ArrayList<>();
                   // Photos are gathered from each parsed owner's images list; an owner with a
                   // null list adds none.
                   for (OwnerData od : owners)
                   {
                       if (od.images != null)
                       {
                           photos.addAll(od.images);
                       }
                   }
                   db.bulkInsert(OwnerImageSource.class, photos);
                   return null;
               }
                return TRError.serverError(TRServerErrorCode.TRServerErrorCodeUnexpectedResponse, response, null);
            }, delegate);
    }

    /**
     * When the release shackle setting is off, the DKT tables are cleared and the stage succeeds
     * without a network call. Otherwise devices and remote programming are uploaded, then device
     * names and firmware are downloaded.
     */
    private void syncPinCodeData(TRSyncRequest request, TRErrorDelegate delegate)
    {
        // only sync DKT data when the Pin Code Release Shackle is enabled
        if (!TRDatabase.sharedInstance().isPinCodeReleaseShackleEnabled())
        {
            TRDatabase.sharedInstance().clearDktTables();
            safelyFinishOperation(delegate, null);
            return;
        }

        uploadDevicesAndRemoteProgramming(request, (error1) ->
        {
            if (error1 != null)
            {
                safelyFinishOperation(delegate, error1);
                return;
            }
            syncDeviceNamesAndFirmware(request, delegate);
        });
    }

    private void syncDeviceNamesAndFirmware(final TRSyncRequest request, final TRErrorDelegate delegate)
    {
        // Server changes trigger a refresh of device names for every stored owner, then of
        // firmware sets for the local device owner.
        if (request.hasServerChanges())
        {
            downloadAllDeviceNames((error) ->
            {
                if (error != null)
                {
                    safelyFinishOperation(delegate, error);
                    return;
                }
                downloadFirmwareForLocalOwner(delegate);
            });
        }
        else
        {
            safelyFinishOperation(delegate, null);
        }
    }

    /**
     * Package-level entry that sends the given entities in order; the list is emptied as entries
     * are sent.
     */
    void pushDeviceEntities(final ArrayList<DeviceEntityRecord> entityList, final TRErrorDelegate delegate)
    {
        pushDeviceEntitiesSequentially(entityList, delegate);
    }

    /**
     * Fetches remote programming cookies for one owner, passing the id as a query parameter; for
     * example, owner 42 sends OwnerId=42.
     */
    void downloadRemoteProgrammingCookies(final long ownerId, final TRErrorDelegate delegate)
    {
        final HashMap<String, String> parameters = new HashMap<>();
        parameters.put("OwnerId", String.valueOf(ownerId));
        executeRequestWithAuthCheck("RemoteProgramming", "GET", parameters, null, null, true, (HttpResponse response, Object body) ->
        {
            if (body instanceof JSONArray)
            {
                final SqlCipherObjectDatabase db = TRDatabase.sharedInstance();
                final ArrayList<JSONObject> objects = JsonUtil.toJsonObjects((JSONArray) body);
                final ArrayList<RemoteProgrammingCookie> cookies = JsonUtil.parseList(RemoteProgrammingCookie.class, objects);

                // The table is truncated only after the body proved to be an array, so an
                // unexpected reply leaves the old cookies in place.
                db.truncateTable("tr_remote_programming_cookie");
                db.bulkInsert(RemoteProgrammingCookie.class, cookies);
                return null;
            }
            return TRError.serverError(TRServerErrorCode.TRServerErrorCodeUnexpectedResponse, response, null);
        }, delegate);
    }

    private void downloadCookieSet(final TRErrorDelegate delegate)
    {
        // Cookie set requests pass false for checkAuthorizeStatus, unlike most calls, and the
        // reply is streamed by the cookie handler.
        executeRequestWithAuthCheck("CookieSet", "GET", null, null, null, false, createCookieResponseHandler(), delegate);
    }

    /**
     * Uses the geolocation POST only when the provider yields both a location and a radius and the
     * GeolocationSync feature is on; any other case falls back to the plain GET.
     */
    void requestGeoLocationCookieSet(final TRSyncGeoLocationProvider provider, final TRErrorDelegate delegate)
    {
        final GeoLocationCookieSet geoLocationSyncBody = buildGeoLocationBody(provider);

        if (geoLocationSyncBody != null && TRFramework.supportsFeature(TRFeature.GeolocationSync))
        {
            postGeoLocationCookieSet(geoLocationSyncBody, delegate);
        }
        else
        {
            downloadCookieSet(delegate);
        }
    }

    /**
     * Returns null when the provider, its location or its radius is missing, logging the last two
     * cases; a null result makes the caller use the plain cookie set download.
     */
    private GeoLocationCookieSet buildGeoLocationBody(final TRSyncGeoLocationProvider provider)
    {
        if (provider == null)
        {
            return null;
        }

        final Location location = provider.getLocation();

        if (location == null)
        {
            logInfo("getGeoLocationSyncBody", "Nil location returned from location provider");
            return null;
        }

        final Integer syncRadius = provider.getSyncRadius();

        if (syncRadius == null)
        {
            logInfo("getGeoLocationSyncBody", "Nil radius returned from location provider");
            return null;
        }

        logInfo("getGeoLocationSyncBody", "Using location for cookie sync: %f, %f, accuracy: %f, timestamp: %s",
            location.getLatitude(),
            location.getLongitude(),
            location.getAccuracy(),
            DateFormatter.formatDefault(location.getTime()));

        GeoLocationCookieSet body = new GeoLocationCookieSet();
        body.setLatitude(location.getLatitude());
        body.setLongitude(location.getLongitude());
        // Only latitude, longitude and radius go to the server; accuracy and timestamp appear only
        // in the log line.
        body.setRadius(syncRadius);
        return body;
    }

    private void postGeoLocationCookieSet(final GeoLocationCookieSet geoLocationCookieSet, final TRErrorDelegate delegate)
    {
        executeRequestWithAuthCheck("CookieSet", "POST", null, JsonUtil.toBytes(geoLocationCookieSet, "UTF-8"), "application/json", false, createCookieResponseHandler(), delegate);
    }

    /**
     * The parser stores the AuthToken string in an AtomicReference that the completion then reads.
     * The delegate gets the token with a null error, or the error together with whatever was
     * stored, which is null if the parser never ran.
     */
    void fetchAuthToken(final DKErrorStringDelegate delegate)
    {
        final AtomicReference<String> authToken = new AtomicReference<>();
        executeRequest("AuthToken", "GET", null, null, null, (HttpResponse response, Object body) ->
        {
            if (body instanceof JSONObject)
            {
                authToken.set(JsonUtil.getString((JSONObject)body, "AuthToken"));
                return null;
            }
            return TRError.serverError(TRServerErrorCode.TRServerErrorCodeUnexpectedResponse, response, null);

        }, (error) ->
        {
            DKErrorStringDelegate.safeNotifyOnMainThread(delegate, error, authToken.get());
        });
    }

    /**
     * Stores the server's back-read count (0 when absent) and debug logging flag (false when
     * absent), and through parseServerDate records whether the phone clock can be trusted.
     */
    private void downloadKeyConfig(final TRErrorDelegate delegate)
    {
        executeRequest("KeyConfig", "GET", null, null, null, (HttpResponse response, Object body) ->
        {
            if (body instanceof JSONObject)
            {
                final JSONObject json = (JSONObject) body;
                final int numBackReads = JsonUtil.getInt(json, "NumBackReads", 0);
                TRDatabase.sharedInstance().saveNumBackReads(numBackReads);

                final boolean enableDebugging = JsonUtil.getBoolean(json, "EnableDebugging", false);
                TRDatabase.sharedInstance().saveDebugLoggingEnabled(enableDebugging);

                parseServerDate(json, "ServerDateTime");
                return null;
            }
            return TRError.serverError(TRServerErrorCode.TRServerErrorCodeUnexpectedResponse, response, null);
        }, delegate);
    }

    /**
     * The handler expects the body as a JsonReader and streams cookies straight into the database;
     * any other body type is an unexpected response.
     */
    private ResponseParser createCookieResponseHandler()
    {
        return new ResponseParser()
        {
            @Override
            public TRError parseResponse(HttpResponse response, Object body)
            {
                if (body instanceof JsonReader)
                {
                    final TRDatabase db = TRDatabase.sharedInstance();
                    long timer = System.currentTimeMillis();
                    db.bulkInsertCookiesFromJsonReader((JsonReader)body);
                    // Logs how long the bulk insert took, measured from timer.
                    Logger2.timing(this.getClass(), timer, "processCookieResponseHandler, bulkInsertCookies");
                    return null;
                }
                return TRError.serverError(TRServerErrorCode.TRServerErrorCodeUnexpectedResponse, response, null);
            }
        };
    }

    /**
     * Parses a server date field, records whether the phone clock is within 15 minutes of it, and
     * returns the server time in milliseconds, or 0 when the field is missing or unreadable.
     * Example: server 12:00:00 and phone 12:10:00 differ by 600000 ms, under the 900000 ms limit,
     * so phone time is trusted; a 16-minute gap is not.
     */
    private long parseServerDate(final JSONObject json, String name)
    {
        boolean phoneTimeTrusted = false;
        final String serverTimeString = DateFormatter.sanitizeServerDateString(JsonUtil.getString(json, name));
        final Date parsedDate = DateFormatter.parseDefault(serverTimeString);
        final long serverTime;

        if (parsedDate != null)
        {
            serverTime = parsedDate.getTime();
            long phoneTime = System.currentTimeMillis();
            long millisDiff = Math.abs(serverTime - phoneTime);

            Logger2.info(TRServer.class, "downloadKeyConfig",
                    "ServerTimeString: " + serverTimeString
                            + ", ServerTime: " + DateFormatter.formatDefault(serverTime)
                            + ", PhoneTime: " + DateFormatter.formatDefault(phoneTime)
                            + ", MillisDiff: " + millisDiff);

            // The limit is 15 × 60 × 1000 = 900000 ms and the test is strict, so a gap of exactly
            // 15 minutes is not trusted.
            if (millisDiff < 15 * 60 * 1000)
            {
                phoneTimeTrusted = true;
            }
        }
        else
        {
            // An unreadable date leaves phoneTimeTrusted false, so the saved flag is set to
            // untrusted on every such call.
            serverTime  = 0;
        }

        Logger2.info(TRServer.class, "downloadKeyConfig", "Phone time trusted: " + phoneTimeTrusted);
        TRDatabase.sharedInstance().savePhoneTimeTrusted(phoneTimeTrusted);
        return serverTime;
    }

    /**
     * Refreshes device names for every owner id stored locally.
     */
    private void downloadAllDeviceNames(final TRErrorDelegate delegate)
    {
        final ArrayList<Long> ownerIds = TRDatabase.sharedInstance().listOwnerIds();
        downloadDeviceNamesForOwners(ownerIds, delegate);
    }

    /**
     * Walks the list front to back with one request per owner, removing each id before its
     * request. Null ids are skipped and the first error stops the walk. Example: [7, null, 9]
     * makes requests for 7 and 9 and leaves the list empty.
     */
    private void downloadDeviceNamesForOwners(final ArrayList<Long> ownerIds, final TRErrorDelegate delegate)
    {
        // The list must not be null; an empty list succeeds at once.
        if (ownerIds.size() == 0)
        {
            safelyFinishOperation(delegate, null);
            return;
        }
        final Long ownerId = ownerIds.remove(0);

        if (ownerId == null)
        {
            downloadDeviceNamesForOwners(ownerIds, delegate);
        }
        else
        {
            downloadDeviceNamesForOwner(ownerId, (TRError error1) ->
            {
               if (error1 != null)
               {
                   safelyFinishOperation(delegate, error1);
               }
               else
                   downloadDeviceNamesForOwners(ownerIds, delegate);
            });
        }
    }

    private void downloadDeviceNamesForOwner(final long ownerId, final TRErrorDelegate delegate)
    {
        // The owner id is part of the path, so owner 42 gives Owner/42/DeviceNames, and the takes
        // query parameter is fixed at 99999.
        String name = String.format(Locale.US, "%s/%d/DeviceNames", "Owner", ownerId);
        final HashMap<String, String> parameters = new HashMap<>() ;
        parameters.put("takes", "99999");
        executeRequestWithAuthCheck(name, "GET", parameters, null, null, true, (HttpResponse response, Object body) ->
        {
            if (body instanceof JSONArray)
            {
                final TRDatabase db = TRDatabase.sharedInstance();
                // Existing names for this owner are deleted before the new ones are inserted, so
                // the reply replaces them.
                db.deleteDeviceNamesForOwner(ownerId);

                ArrayList<JSONObject> objects = JsonUtil.toJsonObjects((JSONArray) body);
                ArrayList<BeaconDeviceRecord> deviceNameRecords = JsonUtil.parseList(BeaconDeviceRecord.class, objects);

                db.bulkInsert(BeaconDeviceRecord.class, deviceNameRecords);
                return null;
            }
            return TRError.serverError(TRServerErrorCode.TRServerErrorCodeUnexpectedResponse, response, null);
        }, delegate);
    }

    /**
     * Without a local device owner there is nothing to fetch, and the step succeeds.
     */
    private void downloadFirmwareForLocalOwner(final TRErrorDelegate delegate)
    {
        final TROwner owner = TRDatabase.sharedInstance().getLocalDeviceOwner();
        if (owner == null)
        {
            safelyFinishOperation(delegate, null);
            return;
        }

        downloadFirmwareSets(owner.getId(), delegate);
    }

    /**
     * Collects firmware sets for each product code, then replaces the owner's stored sets only
     * when the whole loop ended without error; the delegate gets the loop's error.
     */
    private void downloadFirmwareSets(final long ownerId, final TRErrorDelegate delegate)
    {
        // Product codes for firmware set downloads; binary firmware sets use an empty product code.

        final ArrayList<String> productCodes = new ArrayList<>();
        productCodes.add("0309");

        TRFramework framework = TRFramework.sharedInstance();
        // With BinaryFirmwareSets the single code becomes empty, giving the path
        // Owner/<id>/FirmwareSet/ with nothing after the slash.
        if (framework != null && framework.hasFeature(TRFeature.BinaryFirmwareSets))
        {
            productCodes.clear();
            productCodes.add("");
        }

        downloadFirmwareSetsLoop(ownerId, productCodes, new ArrayList<>(), (firmwareSets, error) ->
        {
           if (error == null && firmwareSets != null)
           {
               // A failed loop leaves the stored firmware sets untouched.
               TRDatabase.sharedInstance().replaceFirmwareSets(firmwareSets, ownerId);
           }
            safelyFinishOperation(delegate, error);
        });
    }

    /**
     * Takes codes from the front of the list one request at a time and appends each reply's sets
     * to the shared firmwareSets list; an empty list ends the loop and reports the collected sets
     * with no error.
     */
    private void downloadFirmwareSetsLoop(final long ownerId,
                                          final ArrayList<String> productCodes,
                                          final ArrayList<FirmwareSet> firmwareSets,
                                          final FirmwareSetCallback callback)
    {
        if (productCodes.isEmpty())
        {
            invokeFirmwareCallback(callback, firmwareSets,null);
            return;
        }

        final String productCode = productCodes.get(0);
        downloadFirmwareSet(ownerId, productCode, (setList, error) ->
        {
           // A not-found answer for one product code counts as success with no sets, so the loop
           // moves on to the next code.
           if (error != null && error.isFirmwareSetNotFound())
           {
               error = null;
           }

            if (error != null)
            {
                invokeFirmwareCallback(callback, firmwareSets,error);
                return;
            }

            if (setList != null) {
                firmwareSets.addAll(setList);
            }
            // The code is removed only after its request succeeded, so on error the list still
            // starts with the failing code.
            productCodes.remove(0);
            downloadFirmwareSetsLoop(ownerId, productCodes, firmwareSets, callback);
        });
    }

    /**
     * Any exception thrown by the callback is dropped here without logging, so it never reaches
     * the HTTP callback that called in.
     */
    private static void invokeFirmwareCallback(final FirmwareSetCallback callback,
                                               final ArrayList<FirmwareSet> list,
                                               final TRError error)
    {
        try
        {
            callback.onComplete(list, error);
        }
        catch (final Exception e)
        {
            // ignored
        }
    }

    /**
     * Receives the collected firmware sets and the error that stopped the loop, or null.
     */
    private interface FirmwareSetCallback
    {
        void onComplete(final ArrayList<FirmwareSet> list, final TRError error);
    }

    /**
     * Fetches the sets for one product code into allSets, which the completion passes on in every
     * case; when an error is set, the list is empty because the parser adds sets only on the
     * success path.
     */
    private void downloadFirmwareSet(final long ownerId,
                                     final String productCode,
                                     FirmwareSetCallback callback)
    {
        // Example: owner 42 and code 0309 give Owner/42/FirmwareSet/0309.
        String name = String.format(Locale.US, "%s/%d/FirmwareSet/%s", "Owner", ownerId, productCode);
        final ArrayList<FirmwareSet> allSets = new ArrayList<>();
        executeRequestWithAuthCheck(name, "GET", null, null, null, true, (HttpResponse response, Object body) ->
        {
            if (body instanceof JSONArray)
            {
                final ArrayList<JSONObject> list = JsonUtil.toJsonObjects((JSONArray) body);
                final ArrayList<FirmwareSet> sets = JsonUtil.parseList(FirmwareSet.class, list);

                if (sets != null)
                {
                    allSets.addAll(sets);
                }
                return null;
            }
            return TRError.serverError(TRServerErrorCode.TRServerErrorCodeUnexpectedResponse, response, null);
        }, (TRError error) ->
        {
            invokeFirmwareCallback(callback, allSets, error);
        });
    }

    /**
     * Same batch loop as the other uploads: up to batchSize oldest trackings are posted to
     * Activity and deleted on success, and the next batch is read until none remain or an error
     * stops the loop.
     */
    private void uploadOldestTrackings(int batchSize, final TRErrorDelegate delegate)
    {
        final ArrayList<TrackingRecord> list = TRDatabase.sharedInstance().listOldestTrackings(batchSize);
        if (list == null || list.size() <= 0)
        {
            safelyFinishOperation(delegate, null);
            return;
        }

        executeRequest("Activity", "POST", null, JsonUtil.toBytes(list, "UTF-8"), "application/json",
        (HttpResponse response, Object body) ->
        {
            if (response.isSuccess())
            {
                TRDatabase.sharedInstance().deleteTrackingList(list);
            }
            return null;
        },(error) ->
        {
            if (error == null)
            {
                uploadOldestTrackings(batchSize, delegate);
            }
            else
            {
                safelyFinishOperation(delegate, error);
            }
        });
    }

    /**
     * Uploads debug log rows in batches until listOldestPendingDebugLog returns none; the row
     * count read first serves only the log line.
     */
    private void uploadDebugLogs(final int batchSize,
                                 final TRErrorDelegate delegate)
    {
        String name = "tr_debug_log";
        String selection = "upload_state = ?";
        String[] invalidArgs = {String.valueOf(1)};

        // The count uses the selection upload_state = ? with the argument 1, and its result is
        // only reported in the log.
        long countLeft = TRDatabase.sharedInstance().countRecordsInTable(name, selection, invalidArgs);
        Logger2.info(TRServer.class, "uploadDebugLog", "There are " + countLeft + " pending log records left to sync.");

        final ArrayList<DebugLogRecord> list = TRDatabase.sharedInstance().listOldestPendingDebugLog(batchSize);
        if (list == null || list.size() <= 0) // check for null just to be safe.
        {
            safelyFinishOperation(delegate, null);
            return;
        }

        executeRequest("Log", "POST", null, JsonUtil.toBytes(list, "UTF-8"), "application/json",
        (HttpResponse response, Object body) ->
        {
            if (response.isSuccess())
            {
                TRDatabase.sharedInstance().deleteDebugLogList(list);
            }
            return null;
        }, (error) ->
        {
            if (error == null)
            {
                uploadDebugLogs(batchSize, delegate);
            }
            else
            {
                safelyFinishOperation(delegate, null);
            }
        });
    }

    /**
     * Posts beacon entries older than beforeTimestamp to Device/SaveBrokerHealth in batches. The
     * cutoff stays fixed across the recursive calls, so newly stored entries do not keep the loop
     * going.
     */
    private void uploadBeaconLogsBefore(final int batchSize,
                                        final long beforeTimestamp,
                                        final TRErrorDelegate delegate)
    {

        String name = "tr_beacon";
        String selection = "timestamp < ?";
        String[] invalidArgs = {String.valueOf(beforeTimestamp)};
        // The count is read only for the log line and does not limit the loop.
        long countLeft = TRDatabase.sharedInstance().countRecordsInTable(name, selection, invalidArgs);
        Logger2.info(TRServer.class, "uploadBeaconLog", "There are " + countLeft + " pending beacon log records left to sync.");

        final ArrayList<BeaconEntry> list = TRDatabase.sharedInstance().listOldestBeacondLogs(batchSize, beforeTimestamp);
        if (list == null || list.size() <= 0) // check for null just to be safe.
        {
            safelyFinishOperation(delegate, null);
            return;
        }
        executeRequest("Device/SaveBrokerHealth", "POST", null, JsonUtil.toBytes(list, "UTF-8"), "application/json",
        (HttpResponse response, Object body) ->
        {
            if (response.isSuccess())
            {
                TRDatabase.sharedInstance().deleteBeaconLogList(list);
            }
            return null;
        }, (error) ->
        {
            if (error == null)
            {
                uploadBeaconLogsBefore(batchSize, beforeTimestamp, delegate);
            }
            else
            {
                safelyFinishOperation(delegate, null);
            }
        });
    }

    /**
     * Three steps: post a transfer request to get a key, download the inventory file for that key
     * from the inventory host, then post the file back as a transfer import. An empty key or an
     * empty file ends the chain with success and no further request.
     */
    void requestBrokerTransfer(TRBrokerConfig brokerConfig, final TRErrorDelegate delegate)
    {
        postTransferRequest(brokerConfig, (TRError error1, String transferKey) ->
        {
            if (error1 != null)
            {
                safelyFinishOperation(delegate, error1);
                return;
            }
            if (ArgumentValidator.isNullOrEmpty(transferKey))
            {
                safelyFinishOperation(delegate, null);
                return;
            }
            downloadInventoryFile(transferKey, (TRError error2, byte[] respBody) ->
            {
               if (error2 != null)
               {
                   safelyFinishOperation(delegate, error2);
                   return;
               }
               if (respBody == null || respBody.length == 0)
               {
                   safelyFinishOperation(delegate, null);
                   return;
               }
               postTransferImport(respBody, delegate);
            });
        });
    }

    private void postTransferRequest(TRBrokerConfig brokerConfig, StringCallback callback)
    {
        final long serialNumber = brokerConfig.serialNumber;
        final JSONObject body = new JSONObject();
        JsonUtil.put(body, "SerialNumber", serialNumber);
        // SystemCode is the serial number as eight upper-case hex digits, zero padded, so 255
        // gives 000000FF.
        JsonUtil.put(body, "SystemCode", String.format(Locale.US, "%08X", serialNumber));
        JsonUtil.put(body, "MACAddress", ArgumentValidator.bytesToHex(brokerConfig.bluetoothMacAddress));
        JsonUtil.put(body, "UPI", brokerConfig.upi);

        final byte[] bytes = JsonUtil.toBytes(body, "UTF-8");
        // One-element array that lets the parser hand the key out of the lambda; it stays null
        // unless the reply body was decoded as a String.
        final String[] key = new String[1];
        executeRequest("Device/TransferRequest", "POST", null, bytes, "application/json",
        (HttpResponse response, Object body1) ->
        {
            if (body1 instanceof String)
            {
                key[0] = (String)body1;
            }
            return null;
        }, (error) ->
        {
            StringCallback.invokeSafely(callback, error, key[0]);
        });
    }

    /**
     * Callback for the transfer key; invokeSafely logs anything the callback throws instead of
     * letting it propagate.
     */
    private interface StringCallback
    {
        static void invokeSafely(final StringCallback callback, final TRError error, final String text)
        {
            try
            {
                callback.onComplete(error, text);
            }
            catch (Exception ex)
            {
                Logger2.error(StringCallback.class, "safeInvoke", ex);
            }
        }
        void onComplete(final TRError error, final String text);
    }

    /**
     * Posts the transfer key as UTF-8 bytes straight through HttpClient, bypassing
     * executeRequestWithAuthCheck, so there are no auth headers, no encryption, no activeRequest
     * guard and no SyncGuid in the debug row. A successful reply yields its body only when that
     * body is a byte array; otherwise the bytes are null.
     */
    private void downloadInventoryFile(String transferKey, ByteArrayCallback callback)
    {
        try
        {
            String url = getInventoryBaseUrl() + "Inventory";

            final byte[] body = transferKey.getBytes(StandardCharsets.UTF_8);
            final RequestConfig request = new RequestConfig();
            request.setUrl(url);
            request.setMethod("POST");
            // setBody takes the content type here, as in executeRequestWithAuthCheck, while the
            // key text goes in setBodyBytes.
            request.setBody("application/json");
            request.setBodyBytes(body);

            // Set the connection timeout. This should convert to an int since the number should be small
            final long timeout = TRDatabase.sharedInstance().getSyncTimeout();
            request.setTimeout((int) timeout);

            Logger2.info(TRServer.class, "downloadInventoryFile", "Body: " + new String(body, StandardCharsets.UTF_8));

            // Initialize the timers
            final long requestStartTime1 = System.currentTimeMillis();

            // Create a JSON blob that will eventually be persisted into the tr_debug_log table
            final JSONObject debugInfo = new JSONObject();
            // Start time and method go into the debug blob now; status, end times and any error
            // are added in the callback.
            JsonUtil.put(debugInfo, "StartTime", DateFormatter.formatDefault(requestStartTime1));
            JsonUtil.put(debugInfo, "Method", request.getMethod());

            HttpClient.execute(request, (HttpResponse response) ->
            {
                final long endNetworkTime = System.currentTimeMillis();
                final int statusCode = response.getStatusCode();
                JsonUtil.put(debugInfo, "EndNetworkTime", DateFormatter.formatDefault(endNetworkTime));
                JsonUtil.put(debugInfo, "StatusCode", statusCode);

                TRError appErrorResp = null;
                byte[] respBody = null;

                try
                {
                    if (response.isSuccess())
                    {
                        if (response.getBody() instanceof byte[])
                        {
                            respBody = (byte[]) response.getBody();
                        }
                    }
                    else
                    {
                        appErrorResp = mapResponseError(debugInfo, response);
                    }
                }
                catch (Exception e)
                {
                    // A parsing exception becomes an undefined framework error instead of escaping
                    // the HTTP callback.
                    appErrorResp = new TRError(TRFrameworkError.TRFrameworkErrorUndefined, e);
                }
                finally
                {
                    // The finally block writes the debug row and then calls the callback, so both
                    // success and failure are reported after logging.
                    final long endTime = System.currentTimeMillis();
                    JsonUtil.put(debugInfo, "EndTime", DateFormatter.formatDefault(endTime));
                    if (appErrorResp != null)
                    {
                        JsonUtil.put(debugInfo, "AppErrorCode", appErrorResp.getErrorCode());
                        JsonUtil.put(debugInfo, "AppErrorDescription", appErrorResp.getErrorMessage());
                    }
                    long requestLatencyTime = endTime - requestStartTime1;
                    String endpointName = request.getMethod() + " " + HttpDescriber.describe(response);
                    TRDatabase.sharedInstance().logDebug("TRServer",
                                                         endpointName,
                                                         requestLatencyTime,
                                                         0,
                                                         debugInfo.toString(),
                                                         null);

                    ByteArrayCallback.invokeSafely(callback, appErrorResp, respBody);
                }
            });
        }
        catch (final Exception ex)
        {
            // A failure while building or starting the request still reaches the callback, with an
            // undefined error and no bytes.
            Logger2.error(TRServer.class, "executeRequest", ex);
            ByteArrayCallback.invokeSafely(callback,
                                           new TRError(TRFrameworkError.TRFrameworkErrorUndefined, ex),
                                           null);
        }
    }

    /**
     * Callback for the inventory download; invokeSafely logs anything the callback throws instead
     * of letting it propagate.
     */
    private interface ByteArrayCallback
    {
        static void invokeSafely(final ByteArrayCallback callback, final TRError error, final byte[] bytes)
        {
            try
            {
                callback.onComplete(error, bytes);
            }
            catch (Exception ex)
            {
                Logger2.error(ByteArrayCallback.class, "safeInvoke", ex);
            }
        }
        void onComplete(final TRError error, final byte[] bytes);
    }

    /**
     * The downloaded inventory bytes are sent unchanged as the JSON body; the reply is checked
     * only by the shared envelope steps.
     */
    private void postTransferImport(byte[] transferKey, final TRErrorDelegate delegate)
    {
        executeRequest("Device/TransferImport", "POST", null, transferKey, "application/json",
        (HttpResponse response, Object body1) ->
        {
            return null;
        }, delegate);
    }

    /**
     * Posts the protobuf data Base64-encoded without line wraps, with the MAC address in the
     * SerialNumber field, and passes the reply's Data bytes and parsed ServerDate to the delegate.
     */
    void requestRtcUpdateCookie(final byte[] protobufData, final String macAddress, final TRRtcUpdateCookieDelegate delegate)
    {
        final JSONObject body = new JSONObject();
        JsonUtil.put(body, "Data", Base64.encodeToString(protobufData, Base64.NO_WRAP));
        JsonUtil.put(body, "SerialNumber", macAddress);

        final byte[] requestBody = JsonUtil.toBytes(body, "UTF-8");
        // Cleared first so that a failed call cannot hand over values left from an earlier one.
        rtcCookieData = null;
        rtcServerTime = 0;

        executeRequest("DeviceRTC", "POST", null, requestBody, "application/json",
        (HttpResponse response, Object body1) ->
        {
            if (body1 instanceof JSONObject)
            {
                final JSONObject b = (JSONObject)body1;
                rtcCookieData = JsonUtil.getBytes(b, "Data");
                // parseServerDate also saves the phone-time trust flag as a side effect, and it
                // yields 0 for an unreadable date.
                rtcServerTime = parseServerDate(b, "ServerDate");
                return null;
            }
            return TRError.serverError(TRServerErrorCode.TRServerErrorCodeUnexpectedResponse, response, null);
        }, (TRError error) ->
        {
            if (delegate != null)
            {
                try
                {
                    delegate.onComplete(error, rtcCookieData, rtcServerTime);
                }
                catch (Exception ex)
                {
                    Logger2.error(TRServer.class, "downloadRtcUpdateCookie.onComplete", ex);
                }
                finally
                {
                    // Reset after the delegate returns, even if it threw, so the values never
                    // outlive one call.
                    rtcCookieData = null;
                    rtcServerTime = 0;
                }
            }
            else
            {
                rtcCookieData = null;
                rtcServerTime = 0;
            }
        });
    }

    /**
     * Sends the permission payload with PUT. On success the delegate is called from inside the
     * parser with null; on failure it is called from the completion with the error.
     */
    void sendDevicePermission(final String base64EncodedPermission, final TRErrorDelegate delegate)
    {
        final JSONObject body = new JSONObject();
        JsonUtil.put(body, "Payload", base64EncodedPermission);
        executeRequest("KeyDevicePermission", "PUT", null, JsonUtil.toBytes(body, "UTF-8"), "application/json",
        (HttpResponse response, Object responseBody) ->
        {
            if (response.isSuccess())
            {
                delegate.onComplete(null);
            }
            return null;
        },(error) ->
        {
            // A null error here means the parser has already called the delegate, so nothing more
            // is sent.
            if (error != null)
            {
                delegate.onComplete(error);
            }
        });
    }

    /**
     * The parser keeps the JSON array in a one-element holder for the completion; the delegate
     * gets the array with a null error, or null with the error.
     */
    void fetchMetering(final TRObjectDelegate delegate)
    {
        final Object[] meteringResponse = new Object[1];

        executeRequest("Metering", "GET", null, null, null, (HttpResponse response, Object body) ->
        {
            if (body instanceof JSONArray)
            {
                meteringResponse[0] = body;
                return null;
            }
            return TRError.serverError(TRServerErrorCode.TRServerErrorCodeUnexpectedResponse, response, null);
        },(TRError error) ->
        {
            notifyObjectDelegate(delegate, error, meteringResponse[0]);
        });
    }

    /****************************************************************************/
    /*                         Private Request Executors                        */
    /****************************************************************************/

    private void executeRequest(String endpoint,
                                String method,
                                final HashMap<String, String> queryParams,
                                byte[] body,
                                String contentType,
                                ResponseParser handler,
                                final TRErrorDelegate delegate)
    {
        // Default path for most calls, with checkAuthorizeStatus set to true.
        executeRequestWithAuthCheck(endpoint, method, queryParams, body, contentType, true, handler, delegate);
    }

    private void executeRequestWithAuthCheck(String endpoint,
                                             String method,
                                             final HashMap<String, String> queryParams,
                                             byte[] body,
                                             String contentType,
                                             boolean checkAuthorizeStatus,
                                             ResponseParser handler,
                                             final TRErrorDelegate delegate)
    {
        // Each way out reports to the delegate through safelyFinishOperation: the two early
        // refusals, the HTTP callback's finally block and the outer catch.
        try
        {
            // Refuses with ApiNotInitialized while hasClientBeenAuthorized is false, before any
            // URL or session is built.
            if (!TRDatabase.sharedInstance().hasClientBeenAuthorized())
            {
                safelyFinishOperation(delegate, new TRError(TRFrameworkError.TRFrameworkErrorApiNotInitialized));
                return;
            }

            // Only one request may be in flight; a second caller gets NetworkApiCallActive with
            // the busy URL under activeUrl and is not queued.
            if (this.activeRequest != null)
            {
                HashMap<String, String> parms = new HashMap<>();
                parms.put("activeUrl", activeRequest.getUrl());
                safelyFinishOperation(delegate, new TRError(TRFrameworkError.TRFrameworkErrorNetworkApiCallActive, parms));
                return;
            }

            final String url = buildUrl(endpoint);
            // A new session per request carries the stored authorization id, encryption key and
            // sync token; its headers and later response checks belong to this request only.
            final ServerAuthSession requestContext = buildRequestContext();
            final HashMap<String, String> headers = requestContext.buildRequestHeaders();

            final RequestConfig request = new RequestConfig();
            // The request is marked active before the rest of the setup, so an exception later in
            // the setup is cleared by the outer catch.
            this.activeRequest = request;
            request.setUrl(url);
            request.setMethod(method);
            request.setQueryParams(queryParams);
            request.setHeaders(headers);
            request.setBody(contentType);
            request.setBodyBytes(body);

            // Set the connection timeout. This should convert to an int since the number should be small
            final long timeout = TRDatabase.sharedInstance().getSyncTimeout();
            request.setTimeout((int) timeout);

            // Log the request header names; the values carry credentials
            Logger2.info(TRServer.class, "executeRequest", headers.keySet().toString());

            // Only JSON bodies are candidates for encryption; a null body or any other content
            // type is sent as given.
            if (body != null && "application/json".equals(contentType))
            {
                final String dump = new String(body, StandardCharsets.UTF_8);

                // If an encryption key has been set encrypt the request body
                if (requestContext.usesEncryption())
                {
                    // The IV is the Base64-decoded client challenge of this session and the key is
                    // the stored encryption key. The encrypted text replaces the body, and the
                    // content type becomes application/octet-stream.
                    final byte[] ivBytes = Base64.decode(requestContext.clientChallenge, Base64.DEFAULT);
                    final String encryptedRequest = CryptoUtil.encryptString(requestContext.sessionKey, ivBytes, dump,true);
                    request.setBodyBytes(encryptedRequest.getBytes(StandardCharsets.UTF_8));
                    request.setBody("application/octet-stream");
                }
            }

            // Initialize the timers
            final long requestStartTime = System.currentTimeMillis();

            // Create a JSON blob that will eventually be persisted into the tr_debug_log table
            final JSONObject debugInfo = new JSONObject();
            // Start time and method are recorded now; status, end time and any error are added in
            // the callback.
            JsonUtil.put(debugInfo, "StartTime", DateFormatter.formatDefault(requestStartTime));
            JsonUtil.put(debugInfo, "Method", method);

            HttpClient.execute(request, (HttpResponse response) ->
            {
                final long endNetworkTime = System.currentTimeMillis();
                final int statusCode = response.getStatusCode();
                JsonUtil.put(debugInfo, "EndNetworkTime", DateFormatter.formatDefault(endNetworkTime));
                JsonUtil.put(debugInfo, "StatusCode", statusCode);

                TRError appErrorResp = null;

                try
                {
                    if (response.isSuccess())
                    {
                        // A successful status is checked in layers: the auth envelope first, then
                        // the body envelope, and only after both the caller's parser runs.
                        appErrorResp = requestContext.parseAuthResponse(response);
                        if (appErrorResp == null)
                        {
                            // Saved before parseBody runs, so a reply whose body check later fails
                            // still updates the stored sync token and API version.
                            TRDatabase.sharedInstance().saveSyncToken(requestContext.syncCode);
                            TRDatabase.sharedInstance().saveServerApiVersion(requestContext.apiVersion);
                            appErrorResp = requestContext.parseBody(response, checkAuthorizeStatus);
                            if (appErrorResp == null)
                            {
                                // The parser receives requestContext.body, the body as decoded by
                                // the session; the parsers in this class check it for JSONObject,
                                // JSONArray, String or JsonReader.
                                appErrorResp = safelyParseAppResponse(handler, response, requestContext.body);

                                // Consume any value the handler left unread in the reader
                                if (requestContext.body instanceof JsonReader)
                                {
                                    JsonUtil.skipValue((JsonReader)requestContext.body);
                                }
                            }
                        }
                    }
                    else
                    {
                        appErrorResp = mapResponseError(debugInfo, response);
                    }
                }
                catch (Exception innerException)
                {
                    appErrorResp = new TRError(TRFrameworkError.TRFrameworkErrorUndefined, innerException);
                }
                finally
                {
                    final long endTime = System.currentTimeMillis();
                    JsonUtil.put(debugInfo, "EndTimeTime", DateFormatter.formatDefault(endTime));
                    if (appErrorResp != null)
                    {
                        JsonUtil.put(debugInfo, "AppErrorCode", appErrorResp.getErrorCode());
                        JsonUtil.put(debugInfo, "AppErrorDescription", appErrorResp.getErrorMessage());
                    }
                    final long requestLatencyTime = endTime - requestStartTime;
                    final String endpointName = method + " " + HttpDescriber.describe(response);
                    // SyncGuid is whatever performSync last set, and null for calls made outside a
                    // sync.
                    JsonUtil.put(debugInfo, "SyncGuid", this.syncGuid);
                    TRDatabase.sharedInstance().logDebug("TRServer", endpointName, requestLatencyTime, 0,
                            debugInfo.toString(), null);

                    // Cleared before the delegate runs, so a delegate that starts the next request
                    // in a chain passes the activeRequest check.
                    this.activeRequest = null;
                    safelyFinishOperation(delegate, appErrorResp);
                }
            });
        }
        catch (final Exception ex)
        {
            // The outer catch also frees the slot, because the request may already have been
            // marked active when the exception was thrown.
            this.activeRequest = null;
            Logger2.error(TRServer.class, "executeRequest", ex);
            safelyFinishOperation(delegate, new TRError(TRFrameworkError.TRFrameworkErrorUndefined, ex));
        }
    }

    /**
     * Removes the first entity, PUTs it to Device/<serial>, deletes it locally on success and
     * recurses, so entities go one at a time and the first error stops the rest. Example: serial
     * 1234 gives the endpoint Device/1234.
     */
    private void pushDeviceEntitiesSequentially(final ArrayList<DeviceEntityRecord> entityList, final TRErrorDelegate delegate)
    {
        if (entityList.size() == 0)
        {
            safelyFinishOperation(delegate, null);
            return;
        }
        final DeviceEntityRecord entity = entityList.remove(0);

        final byte[] requestBody = JsonUtil.toBytes(entity, "UTF-8");
        String endpoint = String.format(Locale.US, "%s/%d", "Device", entity.getSerialNumber());

        executeRequest(endpoint, "PUT", null, requestBody, "application/json",
        (HttpResponse response, Object body) ->
        {
            if (response.isSuccess())
            {
                TRDatabase.sharedInstance().deleteDeviceEntity(entity);
            }
            return null;
        }, (TRError e) ->
        {
            if (e != null)
            {
                safelyFinishOperation(delegate, e);
                return;
            }
            // send the next entity only after this one completes, which keeps them in order
            pushDeviceEntitiesSequentially(entityList, delegate);
        });
    }

    /**
     * Builds a per-request session from the client key, the Android ID and the stored
     * authorization id, encryption key and sync token.
     */
    private ServerAuthSession buildRequestContext()
    {
        final TRDatabase db = TRDatabase.sharedInstance();
        final ServerAuthSession context = new ServerAuthSession(this.clientKeyBytes, DeviceInfo.getAndroidId(this.context));
        context.authorizationIdBytes = db.getAuthorizationId();
        context.sessionKey = db.getEncryptionKey();

        context.localSyncCode = db.getSyncToken();

        // Without a saved sync token, the fixed value 0000 is sent as the local sync code.
        if (context.localSyncCode == null)
        {
            context.localSyncCode = "0000";
        }

        return context;
    }

    /**
     * Maps a failed response to an error and copies the server's code and message into debugInfo.
     * Transport exceptions are mapped by type first, then a JSON error body with ErrorCode and
     * Message, then a bare 401 as AuthorizationInvalidated; anything else is an unexpected
     * response.
     */
    private TRError mapResponseError(JSONObject debugInfo, HttpResponse response)
    {
        try
        {
            TRError appErrorResp;

            if (response.getException() != null)
            {
                // SocketTimeoutException maps to a timeout error, unknown host, socket and SSL
                // exceptions to a network failure, and any other exception to an unexpected
                // response.
                if (isTimeoutException(response.getException()))
                {
                    appErrorResp = TRError.timeoutError(response);
                }
                else if (isNetworkException(response.getException()))
                {
                    appErrorResp = TRError.networkFailure(response);
                }
                else
                {
                    appErrorResp = TRError.unexpectedResponseError("Caught an exception", response, response.getException());
                }
            }
            else
            {
                final JSONObject jsonResp = response.getJsonBody();

                if (jsonResp != null)
                {
                    final String errorCode = JsonUtil.getString(jsonResp, "ErrorCode");
                    JsonUtil.put(debugInfo, "ServerErrorCode", errorCode);
                    final String errorMessage = JsonUtil.getString(jsonResp, "Message");
                    JsonUtil.put(debugInfo, "ServerErrorDescription", errorMessage);

                    final HashMap<String, Object> serverError = new HashMap<>();
                    serverError.put("ErrorCode", errorCode);
                    serverError.put("Message", errorMessage);

                    appErrorResp = TRError.fromServerResponse(jsonResp, response, serverError);
                }
                else if (response.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED)
                {
                    appErrorResp = new TRError(TRFrameworkError.TRFrameworkErrorAuthorizationInvalidated);
                }
                else
                {
                    appErrorResp = TRError.unexpectedResponseError("Expected a JSON error body", response, null);
                }
            }

            return appErrorResp;
        }
        catch (final Exception ex)
        {
            // Mapping never throws to its caller; a failure inside it becomes an undefined error.
            return new TRError(TRFrameworkError.TRFrameworkErrorUndefined, ex);
        }
    }

    private static boolean isTimeoutException(final Exception ex)
    {
        return (ex instanceof SocketTimeoutException);
    }

    /**
     * SSL failures count as network failures, together with unknown hosts and socket errors.
     */
    private static boolean isNetworkException(final Exception ex)
    {
        return ((ex instanceof UnknownHostException) ||
                (ex instanceof SocketException) ||
                (ex instanceof SSLException));
    }

    /**
     * Runs the caller's parser and turns any exception it throws into an undefined error; a null
     * parser means no error. The time taken is logged.
     */
    private static TRError safelyParseAppResponse(ResponseParser handler,
                                                  HttpResponse response,
                                                  final Object body)
    {
        TRError error = null;
        long startTime = System.currentTimeMillis();

        try
        {
            if (handler != null)
            {
                error = handler.parseResponse(response, body);
            }
        }
        catch (Exception ex)
        {
            error = new TRError(TRFrameworkError.TRFrameworkErrorUndefined, ex);
        }

        long endTime = System.currentTimeMillis();
        Logger2.info(TRServer.class, "safelyParseAppResponse",
                "Took " + (endTime - startTime) + " millis to parse app response");
        return error;
    }

    /**
     * Returns null to accept the reply, or an error to fail the request; it runs only after both
     * envelope checks have passed.
     */
    private interface ResponseParser
    {
        TRError parseResponse(final HttpResponse response, final Object body);
    }

    /**
     * Used only where performSync's chain ends; the other methods call safelyFinishOperation
     * directly and leave the GUID set.
     */
    private void finishOperation(TRErrorDelegate delegate, TRError error)
    {
        // clears the sync GUID once the sync has finished
        safelyFinishOperation(delegate, error);
        this.syncGuid = null;
    }

    private static void safelyFinishOperation(final TRErrorDelegate delegate, final TRError error)
    {
        // Invoke the inner delegate catching any exceptions we see. Log the
        // errors but keep processing.
        if (delegate != null)
        {
            try
            {
                delegate.onComplete(error);
            }
            catch (Exception ex)
            {
                Logger2.error(TRServer.class, "safelyFinishOperation", ex);
            }
        }
    }

    private static void notifyObjectDelegate(final TRObjectDelegate delegate,
                                                final TRError error,
                                                final Object result)
    {
        // Invoke the inner delegate catching any exceptions we see. Log the
        // errors but keep processing.
        if (delegate != null)
        {
            try
            {
                delegate.onComplete(error, result);
            }
            catch (final Exception ex)
            {
                Logger2.error(TRServer.class, "safelyFinishOperation", ex);
            }
        }
    }

    /**
     * Endpoints are appended to the /api/ path on the host from getDns, so KeyInfo becomes
     * /api/KeyInfo on that host; query parameters are set on the request separately.
     */
    private String buildUrl(String endpoint)
    {
        final String dns = TRDatabase.sharedInstance().getDns();
        return String.format(Locale.US, "https://%s/api/", dns) + endpoint;
    }

    /**
     * Receives the error, or the EKey status JSON with a null error.
     */
    interface JsonResultCallback
    {
        void notifyResult(TRError error, JSONObject json);
    }

    /**
     * Fetches EKeyServerStatus with a plain GET outside the authenticated path: no headers, no
     * session checks and no activeRequest guard. The callback gets the JSON object on success, or
     * an error with null.
     */
    void executeEKeyStatusRequest(final JsonResultCallback callback)
    {
        final JSONObject[] ekeyResp = new JSONObject[1];
        try
        {
            String url = buildUrl("EKeyServerStatus");
            RequestConfig request = new RequestConfig();

            request.setUrl(url);
            request.setMethod("GET");

            // Set the connection timeout. This should convert to an int since the number should be small
            final long timeout = TRDatabase.sharedInstance().getSyncTimeout();
            request.setTimeout((int) timeout);

            // Initialize the timers
            long requestStartTime = System.currentTimeMillis();

            // Create a JSON blob that will eventually be persisted into the tr_debug_log table
            JSONObject debugInfo = new JSONObject();
            JsonUtil.put(debugInfo, "StartTime", DateFormatter.formatDefault(requestStartTime));
            JsonUtil.put(debugInfo, "Method", "GET");


            HttpClient.execute(request, (HttpResponse response) ->
            {
                final long endNetworkTime = System.currentTimeMillis();
                final int statusCode = response.getStatusCode();
                JsonUtil.put(debugInfo, "EndNetworkTime", DateFormatter.formatDefault(endNetworkTime));
                JsonUtil.put(debugInfo, "StatusCode", statusCode);

                TRError appErrorResp = null;

                try
                {
                    if (response.isSuccess())
                    {
                        final Object body = response.getBody();

                        // A successful reply whose body is not a JSON object is an unexpected
                        // response.
                        if (body instanceof JSONObject)
                        {
                            ekeyResp[0] = (JSONObject)body;
                        }
                        else
                        {
                            appErrorResp = TRError.serverError(TRServerErrorCode.TRServerErrorCodeUnexpectedResponse, response, null);
                        }
                    }
                    else
                    {
                        appErrorResp = mapResponseError(debugInfo, response);
                    }
                }
                catch (Exception ex)
                {
                    appErrorResp = new TRError(TRFrameworkError.TRFrameworkErrorUndefined, ex);
                }
                finally
                {
                    final long endTime = System.currentTimeMillis();
                    JsonUtil.put(debugInfo, "EndTimeTime", DateFormatter.formatDefault(endTime));
                    if (appErrorResp != null)
                    {
                        JsonUtil.put(debugInfo, "AppErrorCode", appErrorResp.getErrorCode());
                        JsonUtil.put(debugInfo, "AppErrorDescription", appErrorResp.getErrorMessage());
                    }
                    final long requestLatencyTime = endTime - requestStartTime;
                    final String endpointName = "GET " + HttpDescriber.describe(response);
                    TRDatabase.sharedInstance().logDebug("TRServer", endpointName, requestLatencyTime, 0, debugInfo.toString(), null);

                    // Called from finally, so the callback hears about both outcomes after the
                    // debug row is written.
                    notifyOperationComplete(callback, appErrorResp, ekeyResp[0]);
                }
            });
        }
        catch (Exception ex)
        {
            Logger2.error(TRServer.class, "executeRequest", ex);
            notifyOperationComplete(callback, new TRError(TRFrameworkError.TRFrameworkErrorUndefined, ex), null);
        }
    }

    private static void notifyOperationComplete(final JsonResultCallback callback, final TRError error, final JSONObject response)
    {
        // Invoke the inner delegate catching any exceptions we see. Log the
        // errors but keep processing.
        if (callback != null)
        {
            try
            {
                callback.notifyResult(error, response);
            }
            catch (Exception ex)
            {
                Logger2.error(TRServer.class, "safelyFinishOperation", ex);
            }
        }
    }

    private static void logInfo(final String method, final String message, final Object... args)
    {
        // Passes the message and its format arguments unchanged to TRFramework.logFrameworkDebug,
        // tagged with this class and the given method name.
        TRFramework.logFrameworkDebug(TRServer.class, method, message, args);
    }
}
