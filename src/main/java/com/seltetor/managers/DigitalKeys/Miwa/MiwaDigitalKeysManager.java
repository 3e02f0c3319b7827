/*
 * Singleton that unlocks a door by handing a stored key to the Alv2 library and reporting the
 * outcome to the app. The constructor starts the library service when a framework code is
 * configured and empties the library's key table. updateEndpoint must run before startScanning,
 * because startScanning refuses unless the saved create response carries key reference data. A
 * scan parses that JSON and stores one key. It registers a broadcast receiver and starts
 * authentication with the new row id. handleResult turns the broadcast into a status, which goes
 * to the callback and door that startScanning saved.
 */
package com.seltetor.managers.DigitalKeys.Miwa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Process;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.managers.DigitalKeys.BaseDigitalKeysManager;
import com.seltetor.managers.DigitalKeys.DigitalKeysCallback;
import com.seltetor.managers.DigitalKeys.DigitalKeysScanningCallback;
import com.seltetor.managers.DigitalKeys.Models.DigitalKeysMobileKey;
import com.seltetor.managers.DigitalKeys.StartScanningStatus;
import com.seltetor.models.DigitalKeys.DigitalKeyCreateResponse;
import com.seltetor.models.ReservationLookupData;
import com.zallania.alv2core.ble.Alv2ServiceStart;
import com.zallania.alv2core.data.Alv2Key;
import com.zallania.alv2core.data.Alv2KeyDb;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MiwaDigitalKeysManager extends BaseDigitalKeysManager {
    /**
     * Created eagerly when the class loads, so the app config and
     * MainActivity.mainActivityInstance must already be available at that point.
     */
    private static MiwaDigitalKeysManager ourInstance = new MiwaDigitalKeysManager();

    public static MiwaDigitalKeysManager getInstance() {
        return ourInstance;
    }

    /**
     * Stays null when no framework code is set or construction throws, which is why stopScanning
     * checks it.
     */
    private Alv2ServiceStart alv2;

    /**
     * Set by updateEndpoint; scanning is refused until its key reference data is non-null and
     * non-empty.
     */
    private DigitalKeyCreateResponse digitalKeyCreateResponse;
    private DigitalKeysScanningCallback _digitalKeysScanningCallback;
    private DigitalKeysMobileKey _door;
    /**
     * True only when the service was built and deleteAll finished without throwing.
     */
    private boolean started = false;

	/**
	 * Registered by each scan and unregistered in the success or error helper, so it listens only
	 * while a scan is pending.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleResult(intent);
        }
    };

    private MiwaDigitalKeysManager() {
        String serialKey = SingleAppConfig.getInstance().getDigitalKeyConfig().getFrameworkCode();
        log("SerialKey: " + serialKey, "Miwa Android start", 0L);

        // A null or empty code leaves started false, so every later startScanning reports an
        // error.
        if (serialKey != null && !serialKey.isEmpty()) {
            try {
                alv2 = new Alv2ServiceStart(MainActivity.mainActivityInstance, SingleAppConfig.getInstance().getDigitalKeyConfig().getFrameworkCode());
				deleteAll();
                started = true;
            } catch (Exception ex) {
                log(ex.getMessage(), "Miwa Android start", 0L);
            }
        }
    }

    public void updateEndpoint(DigitalKeyCreateResponse response, DigitalKeysCallback callback) {
        digitalKeyCreateResponse = response;
        updateEndpoint(callback);
    }

    /**
     * Makes no remote call and reports completion at once.
     */
    private void updateEndpoint(DigitalKeysCallback callback) {
        callback.handleMobileKeysTransactionCompleted();
    }

    /**
     * Yields at most one key, whose id is the reservation's key reference and which is marked
     * active; the list is empty when that reference is null or empty.
     */
    public List<DigitalKeysMobileKey> listMobileKeys(ReservationLookupData reservation) {
        List<DigitalKeysMobileKey> result = new ArrayList<DigitalKeysMobileKey>();
        if (reservation.getKeyReference() != null && !reservation.getKeyReference().isEmpty()) {
            DigitalKeysMobileKey key = new DigitalKeysMobileKey();
            key.setKeyId(reservation.getKeyReference());
            key.setIsActivated(true);
            result.add(key);
        }

        return result;
    }

    public void startScanning(DigitalKeysMobileKey door, DigitalKeysScanningCallback digitalKeysScanningCallback) {
        _digitalKeysScanningCallback = digitalKeysScanningCallback; // the refusal below reports through them too
        _door = door;
        if (started && digitalKeyCreateResponse != null && digitalKeyCreateResponse.getKeyReferenceData() != null && !digitalKeyCreateResponse.getKeyReferenceData().isEmpty()) {

            log("Miwa Android startScanning - start.", "Miwa Android startScanning", 0L);
            try {
                startScanning();
            } catch (Exception ex) {
                log(ex.getMessage(), "Miwa Android startScanning", 0L);
                returnScanningErrorStatus("", "");
            }
        } else {
            returnScanningErrorStatus("", "");
            log("Miwa Android startScanning - failure. Started: " + started + ", HasDigitalKeyCreateResponse: " + (digitalKeyCreateResponse != null) + ", HasKeyReferenceData: " + (digitalKeyCreateResponse != null && digitalKeyCreateResponse.getKeyReferenceData() != null), "Miwa Android startScanning", 0L);
        }
    }

    private void startScanning() {
        // Clears earlier keys so the key inserted below is the only one in the table.
        deleteAll();

        String json = digitalKeyCreateResponse.getKeyReferenceData();

        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new MiwaDateDeserializer())
                .create();

        MiwaKeyReference keyReference = gson.fromJson(json, MiwaKeyReference.class);

        // The three key parts arrive as hex strings and are stored as raw bytes.
        byte[] basicKey = hexToByte(keyReference.getBasicKeyData());
        byte[] ext1Key = hexToByte(keyReference.getExt1KeyData());
        byte[] ext2Key = hexToByte(keyReference.getExt2KeyData());

        IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.zallania.miwasppservice.action_notify");
        // Registered before authentication starts so the result broadcast can be received; it is
        // exported, and handleResult filters by pid.
        MainActivity.mainActivityInstance.registerReceiver(receiver, intentFilter, Context.RECEIVER_EXPORTED);
		
		// try-with-resources closes the key database after startAuth is called, whichever branch
		// runs.
		try (Alv2KeyDb keyDb = new Alv2KeyDb(MainActivity.mainActivityInstance)) {
            SQLiteDatabase db = keyDb.getWritableDatabase();

            Alv2Key key = new Alv2Key(basicKey, ext1Key, ext2Key);
            key.setKeyName(keyReference.getKeyName());
            // The key name doubles as the room number, so it must be an integer string: "305"
            // gives room 305, and "A1" throws.
            key.setRoom(Integer.parseInt(keyReference.getKeyName()));
            key.setCi(keyReference.getCheckIn());
            key.setCo(keyReference.getCheckOut());
            long keyId = key.insert(db);

            log("Miwa Android startScanning - insert key. KeyId: " + keyId, "Miwa Android startScanning", 0L);

            // Any non-negative id counts as a stored row and starts authentication for it;
            // otherwise the scan fails at once.
            if (keyId > -1) {
                alv2.startAuth(keyId, -70, -65, 10000);
            } else {
                returnScanningErrorStatus("", "");
            }
        }
    }

    public void stopScanning() {
        log("Miwa Android stopScanning", "Miwa Android stopScanning", 0L);

        if (alv2 != null) alv2.stopService(); // null when the serial key was refused
    }

    private void returnScanningSuccessStatus() {
        log("Miwa Android - success callback", "Miwa Android returnScanningSuccessStatus", 0L);

        // Stops handling broadcasts until the next scan registers the receiver again.
        MainActivity.mainActivityInstance.unregisterReceiver(receiver);

        StartScanningStatus status = new StartScanningStatus();
        status.setShowMessage(false);
        status.setAllowRescan(false);
        status.setDidUnlock(true);
        status.setDoorName(_door.getLabel());
        status.setUnlockFailureReason("");

        _digitalKeysScanningCallback.handleScanningCompleted(status);
    }

    private void returnScanningErrorStatus(String failureReason, String userMessage) {
        log("Miwa Android - error callback. Failure Reason: " + failureReason + ", User Message: " + userMessage, "Miwa Android returnScanningErrorStatus", 0L);

        try { MainActivity.mainActivityInstance.unregisterReceiver(receiver); } catch (IllegalArgumentException notRegistered) { } // refused before the scan registered it

        StartScanningStatus status = new StartScanningStatus();
        status.setShowMessage(true);
        status.setAllowRescan(true);
        status.setDidUnlock(false);
        // Every call shown passes empty strings, so the default message and the "Door Not Found"
        // reason are what the callback receives.
        status.setUserMessage(userMessage.length() > 0 ? userMessage : "We could not find door. Please position the phone close to the door lock and hit rescan.");
        status.setDoorName(_door.getLabel());
        status.setUnlockFailureReason(failureReason.length() > 0 ? failureReason : "Door Not Found");

        _digitalKeysScanningCallback.handleScanningCompleted(status);
    }

    private void handleResult(Intent intent) {
	
        // Missing extras default to -1, -1 and 0. A pid of 0 never equals this process's id, so
        // such a broadcast reports an error.
        int type = intent.getIntExtra("ext_notify_type", -1);
        int code = intent.getIntExtra("ext_result", -1);
		int pid = intent.getIntExtra("ext_pid",0);
		
        log("Miwa Android callback. Type: " + type + ", Code: " + code + ", Pid: " + pid + ", ProcessPid: " + Process.myPid(), "Miwa Android handleResult", 0L);

        // A notification carrying another process's pid is reported as a failed scan.
        if (pid != Process.myPid()){
			returnScanningErrorStatus("", "");
			return;
		}

        // Only notify type 100 with result 0 counts as an unlock; any other pair gives the error
        // status.
        if (type == 100 && code == 0) {
            returnScanningSuccessStatus();
        } else {
            returnScanningErrorStatus("", "");
        }
    }

    /**
     * Opens the key database, removes every stored key and closes it again.
     */
    private void deleteAll() {
        try (Alv2KeyDb keyDb = new Alv2KeyDb(MainActivity.mainActivityInstance)) {
            Alv2Key.deleteAll(keyDb.getWritableDatabase());
        }
    }

    /**
     * Every two characters become one byte, high digit first. For example, "A0" gives (10 << 4) +
     * 0 = 160, which is stored as -96. The input must have an even length.
     */
    private byte[] hexToByte(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }
}
