/*
 * Runs a foreground Bluetooth LE service that works in one of three modes (authentication with a
 * stored key, receiving a key for a given room, or setting an RSSI threshold), chosen by the start
 * intent in onStartCommand. The mode is the StateHandler held in control, and every received
 * frame, connect, transmit-end and disconnect event is forwarded to that handler. The handlers
 * call back into the public save and send methods here. On disconnect the numeric result field is
 * sent out as a broadcast, so each step records its outcome in result before the link drops.
 */
package com.zallania.alv2core.ble;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

import com.zallania.alv2core.data.Alv2Key;
import com.zallania.alv2core.data.Alv2KeyDb;
import com.zallania.alv2core.data.AdvType;
import com.zallania.alv2core.data.AuditLog;
import com.zallania.alv2core.data.LogDb;
import com.zallania.alv2core.data.NgInfo;
import com.zallania.alv2core.data.TempKeyStore;
import com.zallania.alv2lib.R;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Decides which advertisements to accept, stores and loads keys and audit/NG records, and builds
 * the outgoing command frames for the active handler.
 */
public class Alv2Service extends SppBleService {
    public static final String ACTION_AUTH = "action_auth";
    public static final String ACTION_RECV = "action_recv";
    private static final String ACTION_SET_RSSI = "action_set_rssi";
    public static final String EXT_KEY_ID = "ext_key_id";
    public static final String EXT_KEY_CACHE = "ext_key_cache";
    public static final String EXT_RECV_ROOM = "ext_recv_room";
    public static final String EXT_SET_RSSI = "ext_set_rssi";
    public static final String EXT_SERIAL = "ext_serial";

    private static final String CH_ID = "default";
    protected static final int CODE_SCAN = 1000;
    private static final int AUTH_RES_SUCCESS  = 0;
    final private static int AUTH_RES_NG = 1;

    /**
     * Active mode handler; it is set only in onStartCommand and compared by identity against the
     * three handlers below to pick the mode.
     */
    private StateHandler control;
    private StateHandler authControl = new AuthHandler(this);
    private StateHandler recvKeyControl = new KeyDataHandler(this);
    private StateHandler setRssiControl = new RssiHandler(this);

    /**
     * Base RSSI threshold in dBm; an advertisement passes when threshold plus its
     * per-advertisement offset is at most the received RSSI.
     */
    private int rssiTh;
    /**
     * Threshold used instead of rssiTh for advertisements whose pduType is 0x00 in authentication
     * mode.
     */
    private int commonRssiTh;
    /**
     * Room expected in receive mode; both advertisement filtering and checkSaveKey compare against
     * it.
     */
    private long recvRoom;

    /**
     * Key loaded for authentication mode; getAcceptADV and the send methods read its rooms and
     * data.
     */
    BleKeyRecord keyData;
    /**
     * Outcome code broadcast on disconnect; onCreate sets it to 254, and onSppDisconnected
     * replaces a remaining 254 with 249 or 250.
     */
    int result;
    TempKeyStore tempData;
    boolean isKeyCache;
    long storeKeyId;
    byte[] recvKeyData;
    byte[] recvAttData;
    byte setRssiValue;

    /**
     * Shared formatter used only for log text.
     */
    private static DateFormat dateFormat = new SimpleDateFormat( "yy/MM/dd HH:mm" );

    /**
     * Broadcasts an authentication result with notify type 100, the advertiser address, the room
     * and room type, and this process id so that receivers can tell which process sent it.
     */
    private void sendBroadcastAuthRes(final String btMac, final int notifyType,
                                      final int res, final long room, final int roomType)
    {
        addLog(String.format("sendBroadcast res=%02x", res));

        Intent intent = new Intent("com.zallania.miwasppservice.action_notify");

        intent.putExtra("ext_notify_type", notifyType);
        intent.putExtra("ext_result", res);
        intent.putExtra("ext_unlock_room", room);
        intent.putExtra("ext_unlock_room_type", roomType);
        intent.putExtra("ext_bt_max", btMac);
        intent.putExtra("ext_pid", android.os.Process.myPid());

        sendBroadcast(intent);
    }

    /**
     * Broadcasts a key-receive result with notify type 101 and the stored key id.
     */
    private void sendBroadcastRecvKeyId(final int res, final long storeKeyId)
    {
        addLog(String.format("sendBroadcastRecvKeyId res=%02x", res));

        Intent intent = new Intent("com.zallania.miwasppservice.action_notify");

        intent.putExtra("ext_notify_type", 101);
        intent.putExtra("ext_result", res);
        intent.putExtra("ext_key_id", storeKeyId);
        intent.putExtra("ext_pid", android.os.Process.myPid());

        sendBroadcast(intent);
    }

    /**
     * Puts the service in the foreground with a notification whose tap sends action_scan_stop back
     * to this service, which onStartCommand handles by stopping the scan.
     */
    private void setNotification()
    {
        // タップしたら停止するようにする

        Intent intent = new Intent(this, Alv2Service.class);
        intent.setAction("action_scan_stop");
        // From Android S on, a PendingIntent must declare its mutability; FLAG_ONE_SHOT lets the
        // stop intent fire only once.
        PendingIntent pend = PendingIntent.getService(this, 100, intent,
                ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT :
                        PendingIntent.FLAG_ONE_SHOT));

        Notification.Builder builder = new Notification.Builder(this);

        builder.setSmallIcon(android.R.drawable.ic_menu_search);
        builder.setContentTitle(getNotifyTitle());
        builder.setContentText(getNotifyText());
        builder.setContentIntent(pend);

        final String CH_ID = "default";
        NotificationChannel channel = new NotificationChannel(CH_ID, getNotifyTitle(), NotificationManager.IMPORTANCE_LOW);
        NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        nm.createNotificationChannel(channel);
        builder.setChannelId(CH_ID);

        // From Android Q on, the foreground service type is passed as connected-device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(CODE_SCAN, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        } else {
            startForeground(CODE_SCAN, builder.build());
        }
    }

    /**
     * Accepts a received key only when its room equals recvRoom; on a mismatch it resets result to
     * 254, so a disconnect with no advertisement then reports 249.
     */
    public boolean checkSaveKey(byte[] basic, byte[] ext1)
    {
        Alv2Key dt = new Alv2Key(basic, ext1);
        if (dt.getRoom() != recvRoom) {
            result = 254;
            return false;
        }

        return true;
    }

    /**
     * Filters advertisements by mode. In receive mode it needs classification 0xff and a room
     * equal to recvRoom. In set-RSSI mode it needs any other classification. In authentication
     * mode it checks room membership and records scanResult for the disconnect report. Every mode
     * also applies the RSSI test. Example: with rssiTh -70 and an offset of 5, a received RSSI of
     * -68 fails, because -65 <= -68 is false.
     */
    @Override
    protected AdvertisingData getAcceptADV(byte[] advData, int rssi) {

        AdvertisingData adv = super.getAcceptADV(advData, rssi);

        if (null != adv) {
            addLog(String.format(Locale.ROOT, "ADV:roomType=%d, room=%d, rssi_offset=%d, recvRssi=%d",
                    adv.pduType, adv.sequenceId, adv.errorCode, rssi));

            addLog(String.format(Locale.US, "rssiTh:%d, commonRssiTh:%d", rssiTh, commonRssiTh));
            if (control == recvKeyControl) {
                if (rssiTh + adv.errorCode <= rssi && AdvType.classify(adv.pduType) == 0xff) {
                    if (adv.sequenceId == recvRoom) {
                        return adv;
                    }
                }
            } else if (control == setRssiControl) {
                if (rssiTh + adv.errorCode <= rssi) {
                    if (AdvType.classify(adv.pduType) != 0xff) {
                        return adv;
                    }
                }
            } else {
                // Authentication, general case: when the classification is not 0x02 and the
                // pduType is not 0xfa, no room check is done. Only the RSSI test applies, using
                // commonRssiTh when pduType is 0x00.
                if (AdvType.classify(adv.pduType) != 0x02 && adv.pduType != 0xfa) {
                    if (adv.pduType == 0xff) {
                        return null;
                    }

                    int th = rssiTh;
                    if( adv.pduType == 0x00 )
                        th = commonRssiTh;

                    if (th + adv.errorCode <= rssi) {
                        scanResult = 2;
                        return adv;
                    }
                    return null;
                }

                // Authentication, room case: the advertisement's room must match the key. A key
                // room of 0 accepts any room, and otherwise the room must equal the key room or
                // appear in getRoom2. A 0xfa advertisement needs a nonzero key room equal to the
                // advertised room.
                if (rssiTh + adv.errorCode <= rssi) {
                    if (adv.pduType != 0xfa) {
                        if (keyData.getRoom() != 0 && keyData.getRoom() != adv.sequenceId) {
                            for (long ro : keyData.getRoom2()) {
                                if (ro == adv.sequenceId) {
                                    scanResult = 2;
                                    return adv;
                                }
                            }
                        } else {
                            scanResult = 2;
                            return adv;
                        }
                    } else {
                        if (keyData.getRoom() != 0 && keyData.getRoom() == adv.sequenceId) {
                            scanResult = 2;
                            return adv;
                        }
                    }
                    // In range but no room matched; scanResult 1 makes a disconnect without a
                    // connection report 250 instead of 249.
                    scanResult = 1;
                }
            }
        }

        return null;
    }

    protected String getNotifyText()
    {
        return getString(R.string.ble_notify_message);
    }

    protected String getNotifyTitle()
    {
        return getString(R.string.ble_notify_title);
    }

    /**
     * Reads one stored key by id and closes the helper even when the lookup throws.
     */
    public Alv2Key loadKeyData(long storeId)
    {
        SQLiteOpenHelper helper = new Alv2KeyDb(this);
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            return BleKeyRecord.findById(db, storeId);
        } finally {
            helper.close();
        }
    }

    /**
     * Handles a data frame whose first two bytes are a big-endian command code. Lengths below 2 or
     * beyond the array end abort the connection.
     */
    protected void onAlv2Data( byte[] data, int len )
    {
        if (2 > len || len > data.length) {
            addLog("データ異常");
            discAndStop();
            return;
        }

        ByteBuffer buf = ByteBuffer.wrap(data, 0, len);
        final short DATA_KEY = 0x0201;
        final short DATA_ATT = 0x0202;
        final short REQ_AUDIT =  0x0203;
        final short RES_AUTH =  0x0205;

        switch (buf.getShort()) {
            case DATA_KEY:
                addLog("受信:キー情報通知");
                control.onKeyData(data, len);
                break;

            case DATA_ATT:
                addLog("受信:キー付属情報通知");
                control.onAttData(data, len);
                break;

            case REQ_AUDIT:
                addLog("受信:オーディット書込み要求");
                control.onAudit(data,len);
                break;

            case RES_AUTH:
                // The byte after the command code is logged only when one is present.
                addLog("受信:有効判定結果通知:"+(buf.hasRemaining() ? String.valueOf(buf.get()) : ""));
                control.onAuthResponse(data,len);
                break;

            default:
                addLog("受信:未対応のコマンド:");
                break;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        tempData = TempKeyStore.getInstance(this);
        result = 254;
    }

    @Override
    protected void onRecvComplete(byte pduType, byte[] data, int len) {
        addLog(String.format("受信:%02x:%s", pduType, Utility.byteToHex(data, 0, len)));

        switch( pduType )
        {
            case 0x00:  // Command
                onRecvMan(data, len);
                break;

            case 0x01: // Crypt
                onRecvCrypt(data, len);
                break;

            case 0x02: // Alv2Data
                onAlv2Data(data, len);
                break;

            default:

                break;
        }
    }

    /**
     * Crypto frames are routed by their first byte; 0x02 goes to key exchange and 0x05 to key
     * load, and other values are ignored.
     */
    protected void onRecvCrypt(byte[] data, int len)
    {
        if (null == data || 1 > data.length) {
            addLog("データ異常");
            return;
        }

        switch(data[0])
        {
            case 0x02:
                control.onKeyExchange(data, len);
                break;

            case 0x05:
                control.onKeyLoad(data, len);
                break;
        }
    }

    @Override
    protected void onSppConnected() {
        control.onConnected();
    }

    /**
     * Reports the outcome for the current mode. Receive and set-RSSI modes turn an unchanged 254
     * into 249; receive mode does so only when no advertisement was accepted. In authentication
     * mode with no accepted advertisement, 254 becomes 249 when scanResult is 0 or 250 when it is
     * 1.
     */
    @Override
    protected void onSppDisconnected() {
        if(control == recvKeyControl) {
            if( result == 254 && null == advData )
                result = 249;

            sendBroadcastRecvKeyId(result, storeKeyId);
        }

        else if (control == setRssiControl) {
            if(result == 254)
                result = 249;

            sendBroadcast(102, result);
        }

        else {
            if( null != advData ) {
                sendBroadcastAuthRes(advData.deviceName, 100, result, advData.sequenceId, advData.pduType);
            } else {
                if( 254 == result )
                {
                    if( 0 == scanResult )
                        result = 249;
                    else if( 1 == scanResult )
                        result = 250;
                }
                sendBroadcastAuthRes("", 100, result, 0, 0);
            }
        }
    }

    @Override
    protected void onSppTxEnd() {
        control.onTxEnd();
    }

    /**
     * Rejects a null intent or a serial that SignatureVerifier does not accept before anything
     * else. It handles the stop action, then goes foreground and configures the mode from the
     * intent extras, but only while disconnected. Finally it starts the scan; on failure the
     * service disconnects and stops.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        int timeout = 1000;

        if( null == intent )
        {
            discAndStop();
            return START_NOT_STICKY;
        }

        if( false == SignatureVerifier.verifySignature(intent.getStringExtra(EXT_SERIAL)) )
        {
            discAndStop();
            return START_NOT_STICKY;
        }

        if( "action_scan_stop".equals(intent.getAction()) ) {
            // Stop is ignored while already waiting to disconnect or stop, so the 252 result is
            // not set twice.
            if (sppStatus != SppStatus.WAIT_DISC) {
                if (sppStatus != SppStatus.WAIT_STOP) {
                    stopScan();
                    result = 252;
                    discAndStop();
                }
            }

            return START_NOT_STICKY;
        }

        // Foreground is entered before the mode checks, so the notification also appears when the
        // service is busy and the request is ignored.
        setNotification();

        final int defaultRssiTh = -70;
        final int defaultCommonRssiTh = -65;
        final int defaultTimeout = 10000;

        if( ACTION_AUTH.equals(intent.getAction()) ) {
            // While a connection is in progress, the request leaves the current mode untouched.
            if (sppStatus != SppStatus.DISC)
            {
                // error;
            }
            else {
                keyData = (BleKeyRecord) loadKeyData(intent.getLongExtra(EXT_KEY_ID, -1));
                // A missing key ends the run with result 251 before any scan starts.
                if( null == keyData ){
                    addLog("鍵データがありません");
                    result = 251;
                    discAndStop();
                    return START_NOT_STICKY;
                }

                control = authControl;
                rssiTh = intent.getIntExtra("ext_rssi_th", defaultRssiTh);
                commonRssiTh = intent.getIntExtra("ext_common_rssi_th", defaultCommonRssiTh);
                timeout = intent.getIntExtra("ext_scan_timeout", defaultTimeout);
                // Key caching is on unless the caller turns it off.
                isKeyCache = intent.getBooleanExtra(EXT_KEY_CACHE, true);
                filterMac = intent.getStringArrayExtra("ext_filter_mac");

                txMinInterval = 0;
                addLog(String.format(Locale.US, "scan_auth room=%d", keyData.getRoom()));
            }
        }
        else if( ACTION_RECV.equals(intent.getAction()) ) {
            if (sppStatus != SppStatus.DISC)
            {
                // error;
            }
            else {
                control = recvKeyControl;
                rssiTh = intent.getIntExtra("ext_rssi_th", defaultRssiTh);
                timeout = intent.getIntExtra("ext_scan_timeout", defaultTimeout);
                recvRoom = intent.getLongExtra(EXT_RECV_ROOM, -1);
                // Receive mode sets a 60 minimum transmit interval; authentication mode uses 0.
                txMinInterval = 60;
                addLog(String.format(Locale.US, "scan_recv room=%d", recvRoom));
            }
        }
        else if (ACTION_SET_RSSI.equals(intent.getAction())) {
            if (sppStatus != SppStatus.DISC)
            {
                // error;
            }
            else {
                control = setRssiControl;
                rssiTh = intent.getIntExtra("ext_rssi_th", defaultRssiTh);
                commonRssiTh = intent.getIntExtra("ext_common_rssi_th", defaultCommonRssiTh);
                timeout = intent.getIntExtra("ext_scan_timeout", defaultTimeout);
                // The threshold to write to the device defaults to 0 when the extra is absent.
                setRssiValue = intent.getByteExtra(EXT_SET_RSSI, (byte)0x00);
            }
        }

        // Scanning starts only from the disconnected state; a Bluetooth init failure sets result
        // 253 before stopping.
        if (sppStatus == SppStatus.DISC) {
            if( !initBt()) {
                result = 253;
            }
            else {
                if (scanStart(timeout)) {
                    return START_NOT_STICKY;
                }

                addLog("スキャンの開始に失敗しました");
            }

            discAndStop();
        }

        return START_NOT_STICKY;
    }

    /**
     * Stores the 8-byte audit record that starts at offset 4 of the frame. Any exception,
     * including one from a frame that is too short, is logged and returns false, and the database
     * is closed in every case.
     */
    public boolean saveAuditInfo(byte[] data)
    {
        LogDb db = new LogDb(this);

        try {
            db.open();

            byte[] tmp = new byte[8];
            System.arraycopy(data, 4, tmp, 0, 8);

            AuditLog log = new AuditLog(tmp);
            addLog(String.format(Locale.US, "date=%s roomType=%d, room=%d, batt=%d",
                    dateFormat.format(log.getDate()), log.getRoomType(), log.getRoom(), log.getBattery()));

            log.insert(db.getDatabase());
        } catch (Exception e) {
            addLog(Log.getStackTraceString(e));
            return false;
        }
        finally {
            db.close();
        }

        return true;
    }

    /**
     * A room-0 key gets a fixed GMT checkout time and replaces all stored keys. A key for any
     * other room is inserted only when no room-0 key is stored, and otherwise -1 is returned
     * without inserting.
     */
    public long saveKeyData(byte[] basic, byte[] ext1)
    {
        Alv2Key dt = new Alv2Key(basic, ext1);

        SQLiteOpenHelper helper = new Alv2KeyDb(this);

        try {
            SQLiteDatabase db = helper.getWritableDatabase();

            if (0 == dt.getRoom()) {
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                cal.clear();
                cal.set(2099, 11, 31, 23, 59);
                dt.setCo(cal.getTime());
                Alv2Key.deleteAll(db);
                return dt.insert(db);
            }

            // フロント以外の場合は、フロントの鍵が登録されていなければ登録する
            List<Alv2Key> list = Alv2Key.list(db);
            for (Alv2Key ak : list) {
                if (0 == ak.getRoom())
                    return -1;      // すでにフロントの鍵が得られている
            }

            return dt.insert(db);
        } finally {
            helper.close();
        }
    }

    /**
     * Needs at least 20 bytes and saves the 16 bytes after the first 4 as the persisted NG record.
     */
    public void saveNgInfo(byte[] data)
    {
        if (null == data || data.length < 4 + 16) {
            addLog("データ異常");
            return;
        }

        byte[] tmp = new byte[16];
        System.arraycopy(data, 4, tmp, 0, 16);

        NgInfo ng = NgInfo.get(this);
        ng.set(tmp);
        ng.save(this);
        addLog(String.format(Locale.US, "error:%02x roomType=%d spNo=%d batt=%d date=%s, room=%d",
                ng.getError(), ng.getRoomType(), ng.getSpNo(), ng.getBattery(),
                dateFormat.format(ng.getDate()), ng.getRoom()));
    }

    /**
     * Three-byte reply: command 0x0204, then 0 for success or 1 for failure. Every send in this
     * class uses frame type 0x03.
     */
    public void sendAuditRes(boolean res)
    {
        ByteBuffer buf = ByteBuffer.allocate(3);
        short RES_AUDIT =  0x0204;

        buf.putShort(RES_AUDIT);

        buf.put((byte)(res == true ? 0 : 1));
        addLog("送信:オーディット応答");

        sendData(buf.array(), (byte)0x03, 200);
    }

    // APIから受け取ったATTデータを送信する
    public void sendKeyAttDataForApi()
    {
        ByteBuffer buf = ByteBuffer.allocate(138);

        final short DATA_ATT = 0x0202;
        buf.putShort(DATA_ATT);
        buf.put(keyData.getPos());

        buf.putInt((int)keyData.getRoom());
        // Missing extra rooms are written as 0, and each room is narrowed to 4 bytes.
        buf.putInt((int)((keyData.getRoom2() == null || keyData.getRoom2().size() < 1) ? 0 : keyData.getRoom2().get(0)));
        buf.putInt((int)((keyData.getRoom2() == null || keyData.getRoom2().size() < 2) ? 0 : keyData.getRoom2().get(1)));
        buf.putInt((int)((keyData.getRoom2() == null || keyData.getRoom2().size() < 3) ? 0 : keyData.getRoom2().get(2)));
        buf.putInt((int)((keyData.getRoom2() == null || keyData.getRoom2().size() < 4) ? 0 : keyData.getRoom2().get(3)));
        buf.putInt((int)((keyData.getRoom2() == null || keyData.getRoom2().size() < 5) ? 0 : keyData.getRoom2().get(4)));

        buf.putLong(keyData.getCi().getTime());

        buf.putLong(keyData.getCo().getTime());
        buf.putShort((short)keyData.getTz());

        // The UTF-8 name is cut at 30 bytes or padded with zeros to exactly 30, which keeps the
        // later fields at fixed offsets.
        byte[] utf8 = keyData.getKeyName().getBytes(Charset.forName("UTF-8"));
        if( utf8.length >= 30)
        {
            buf.put(utf8, 0, 30);
        } else {
            buf.put(utf8);
            byte[] pad = new byte[30-utf8.length];
            buf.put(pad);
        }

        NgInfo ng = NgInfo.get(this);
        // The NG block is filled only when a stored error is nonzero, and otherwise written as 16
        // zero bytes.
        if(null != ng && ng.getError() != 0){

            buf.putInt((int)ng.getRoom());
            buf.put((byte)ng.getError());
            buf.put((byte)ng.getRoomType());
            buf.put((byte)ng.getSpNo());
            buf.put((byte)ng.getBattery());
            buf.putLong(ng.getDate().getTime());

        } else {
            buf.putInt(0);
            buf.put((byte)0);
            buf.put((byte)0);
            buf.put((byte)0);
            buf.put((byte)0);
            buf.putLong(0);
        }


        addLog("送信:ATTデータ");
        sendData(buf.array(), (byte)0x03, 2000);
    }

    /**
     * Sends the basic, ext1, ext2 and free parts after the command code; together they must fit in
     * 220 bytes, or put throws BufferOverflowException.
     */
    public void sendKeyData()
    {
        ByteBuffer buf = ByteBuffer.allocate(222);

        final short DATA_KEY = 0x0201;
        buf.putShort(DATA_KEY);

        buf.put( keyData.getBasic() );
        buf.put(keyData.getExt1());
        buf.put(keyData.getExt2());
        buf.put(keyData.getFree());

        addLog("送信:カードデータ");
        sendData(buf.array(), (byte)0x03, 1500);
    }

    /**
     * Sends the key held in TempKeyStore for verification, under the same command code as
     * sendKeyData.
     */
    public void sendKeyDataForVerify()
    {
        ByteBuffer buf = ByteBuffer.allocate(222);

        final short DATA_KEY = 0x0201;
        buf.putShort(DATA_KEY);
        buf.put(tempData.getKey());

        addLog("送信:カードデータVERIFY");
        sendData(buf.array(), (byte)0x03, 2000);
    }

    /**
     * Sends command 0x0301 followed by the one-byte threshold; it returns true regardless of how
     * sendData turns out.
     */
    public boolean sendSetRssi( byte rssiTh )
    {
        ByteBuffer buf = ByteBuffer.allocate(3);

        final short SET_RSSI = 0x0301;
        buf.putShort(SET_RSSI);

        buf.put( rssiTh );

        addLog("送信:RSSI閾値");
        sendData(buf.array(), (byte)0x03, 200);
        return true;
    }
}
