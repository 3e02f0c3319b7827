package com.zallania.alv2core.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.zallania.alv2core.data.AesKey;
import com.zallania.alv2core.data.Alv2KeyDb;
import com.zallania.alv2core.data.TempKeyStore;
import com.zallania.alv2core.data.TimestampedMessage;
import com.uecc.UEccUtility;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * BLE SPP接続を行うService.
 *
 */
public class SppBleService extends Service implements BluetoothAdapter.LeScanCallback {
	private static final boolean DEBUG = false;
	protected static final String TAG = "";

	/** スキャン成功のブロードキャストintentに設定したパラメータ用キーです。ADVのBTアドレス */
	public static final String EXT_BT_MAC = "";
	/** 連携パラメータ * */
	public static final String EXT_PID = "ext_pid";
	/** 連携RSSI * */
	public static final String EXT_RSSI = "ext_rssi";
	/** RSSI閾値(連携チェック用) * */
	public static final String EXT_RSSI_TH = "";
	/** 共通RSSI閾値 */
	public static final String EXT_COMMON_RSSI_TH = "ext_common_rssi_th";
	/** スキャン・接続無効 * */
	public static final String EXT_FILTER_MAC = "ext_filter_mac";
	/** 通知種別 */
	public static final String EXT_NOTIFY_TYPE = "ext_notify_type";
	/** 通知結果 */
	public static final String EXT_RESULT = "ext_result";
	/** 解錠部屋番号 */
	public static final String EXT_UNLOCK_ROOM = "ext_unlock_room";
	/** 解錠部屋タイプ */
	public static final String EXT_UNLOCK_ROOM_TYPE = "ext_unlock_room_type";
	/** 復帰時スキャンタイムアウト */
	public static final String EXT_SCAN_TIMEOUT = "ext_scan_timeout";

	public static final String ACTION_MNT_NOTIFY = "com.zallania.miwasppservice.action_mnt_notify";
	public static final String ACTION_NOTIFY = "com.zallania.miwasppservice.action_notify";
	public static final String ACTION_SCAN_STOP = "action_scan_stop";
	/**
	 * Milliseconds, compared with Date.getTime differences in onLeScan, during which
	 * advertisements for the room last authenticated are ignored.
	 */
	private static final int AUTH_INTERVAL = 10000;
	/**
	 * AD structure length for a 128-bit service UUID: one type byte plus 16 UUID bytes.
	 */
	private static final int UUID128_ADV_LENGTH = 17;
	/**
	 * ALV2 manufacturer AD length: type byte, pdu type, a 4-byte sequence id and an error code
	 * byte (offsets 0 to 6 from the type byte).
	 */
	private static final int SPP_ADV_LENGTH = 7;
	private static final int RETRY_MAX = 10;
	/**
	 * Largest total length that an ALV2 first frame may declare, or that a continuation index may
	 * imply; onRecv still bounds copies by the 256-byte recvBuffer.
	 */
	private static final int SPP_LENGTH_MAX = 282;
	private static final int BUFFER_MAX = 256;
	private static final int AES_KEY_LENGTH = 16;
	/**
	 * Period in milliseconds of the TimeoutTask that setConWaitTimer schedules.
	 */
	private static final int CONN_TIMER_INTERVAL = 20;
	private static final int ANDROID_M_API_LEVEL = 23;
	private static final String COMPANY_ID = "0543";
	private static final int SPP_LENGTH_MAX_ALV3 = 256;
	/**
	 * ALV3 manufacturer AD length: type byte, 2-byte company id, pdu type, a 4-byte sequence id
	 * and an error code byte (offsets 0 to 8).
	 */
	private static final int SPP_ADV_LENGTH_ALV3 = 9;
	/**
	 * Payload bytes in an ALV3 first frame; with its 6-byte header the frame is 20 bytes, like a
	 * continuation frame's 2 header bytes plus 18 bytes.
	 */
	private static final int SPP_FRAME0_LENGTH_ALV3 = 14;
	private static final int SPP_FRAME1_LENGTH = 19;
	private static final int SPP_FRAME1_LENGTH_ALV3 = 18;
	protected static final int TX_MIN_INTERVAL_RECV = 60;
	protected static final int TX_MIN_INTERVAL_AUTH = 0;
	/**
	 * Payload bytes in an ALV2 first frame; with its 4-byte header the frame is 20 bytes, like a
	 * continuation frame's index byte plus SPP_FRAME1_LENGTH (19).
	 */
	private static final int SPP_FRAME0_LENGTH = 16;
	protected static final int DEF_RSSI_TH = -100;
	/**
	 * The ALV3 telegram number wraps from this value back to 0 after each acknowledged send, so it
	 * always fits the single frame byte.
	 */
	private static final int MAX_SEND_TELEGRAM = 255;
	/**
	 * Source of the fresh 16-byte IV that sendData draws for each encrypted message.
	 */
	private final SecureRandom secureRandom = new SecureRandom();

	// The lock's UUIDs below are blank in the first commit: stand-in values until the vendor's are set.
	/** ADV中 SPPサービスUUID */
	static final UUID MIWA_SPP_SV = UUID.fromString("6d697761-0001-4a4c-8000-000000000001");
	/**
	 * getAcceptADV accepts either service UUID, but only this one sets alv3Found, which an ALV3
	 * manufacturer frame requires.
	 */
	static final UUID MIWA_SPP_ALV3_SV = UUID.fromString("6d697761-0003-4a4c-8000-000000000001");

	/** SPP RX Char */
	static final UUID MIWA_SPP_RX = UUID.fromString("6d697761-0001-4a4c-8000-000000000002");
	static final UUID MIWA_SPP_ALV3_RX = UUID.fromString("6d697761-0003-4a4c-8000-000000000002");

	/** SPP TX Char */
	static final UUID MIWA_SPP_TX = UUID.fromString("6d697761-0001-4a4c-8000-000000000003");
	static final UUID MIWA_SPP_ALV3_TX = UUID.fromString("6d697761-0003-4a4c-8000-000000000003");

	/**
	 * Standard Client Characteristic Configuration descriptor; initSpp looks it up on chTx and
	 * updateCccd writes it to turn on notifications.
	 */
	private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/** 最終解錠部屋番号 */
	protected static long lastRoomNo = -1;
	/** 最終解錠時刻 */
	protected static Date lastAuthTime = new Date(0);

	/** Bluetooth Adapter */
	private BluetoothAdapter btAdapter;
	/** スキャンタイムアウト */
	int scanTimeout;
	/** 接続待ち周期処理用タイマー */
	Timer conWaitTimer;

	/** 接続BTマネージャ */
	private BluetoothManager btManager;
	/** 接続GATT */
	BluetoothGatt gatt;

	/** メッセージ表示用ハンドラ */
	protected Handler handler;
	/** AES暗号/復号器 */
	private Cipher aes;

	/** ECDH用共有鍵生成ユーティリティ */
	protected UEccUtility uecc = new UEccUtility();

	/** 現在のSPP状態 */
	protected SppStatus sppStatus;
	/** 接続・切断開始時刻 */
	protected Date startProc;
	/** 接続・応答・切断待ち用カウンター */
	protected int retry;
	/** 最終データ送信時刻 */
	protected Date lastDataSend;
	/** 記録用ログ */
	protected ArrayList logList;
	/** 受信フラグ */
	protected boolean received;
	/** 受信fragment受信進捗値 */
	int recvSequence;
	/** 送信fragment配信進捗値 */
	int sendSequence;
	/** データ受信バッファ */
	byte[] recvBuffer;
	/** 要求データ受信サイズ */
	int recvLength;
	/** データ送信バッファ */
	byte[] sendBuffer;
	/** スキャン結果 */
	protected int scanResult;
	/** 受信時Pdu Type */
	byte recvPduType;
	/** 送信時Pdu Type (1=raw/3=暗号化raw) */
	private byte sendPduType;
	/** 送信タイムアウト */
	int sendTimeout;
	/** 切断待ちタイムアウト */
	int waitDiscTimeout;

	/** 送信中フラグ */
	boolean sending;
	/** コマンド書き込みを応答ありで行うフラグ */
	protected boolean isWriteRes;
	/** 接続対象のADV情報 */
	protected AdvertisingData advData;
	/** 送信CHAR */
	BluetoothGattCharacteristic chRx;
	/** 受信CHAR */
	BluetoothGattCharacteristic chTx;
	/** 送信最小間隔 */
	protected int txMinInterval;
	/** AES鍵(暗号化通信時) */
	protected byte[] encKey;
	/** ECDH用秘密鍵 */
	private byte[] ecdhPriKey;
	/** 暗号化通信フラグ */
	protected boolean encEnable;
	/** AES鍵 */
	protected AesKey aesKey;
	/** 一時保存データ */
	protected TempKeyStore tempData;
	/** CCCDデスクリプター */
	private BluetoothGattDescriptor descCccd;
	/** ALV3形式の電文番号 */
	private int sendTelegram;
	/** 接続対象外 MACアドレスリスト */
	protected String[] filterMac;


	@Override
	public void onCreate() {
		super.onCreate();

		try {
			// The Handler binds to the thread running onCreate, so ShowToastTask posts from
			// showMessage run there.
			handler = new Handler();
			aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
			logList = new ArrayList<>();

			tempData = TempKeyStore.getInstance(this);

			// Starting in DISC is needed because scanStart begins a scan only from DISC.
			sppStatus = SppStatus.DISC;
			startProc = new Date();
			// スキャン/接続ステータスリセット
			retry = 0;
			// 送信終了時刻初期化
			lastDataSend = new Date();
			txMinInterval = TX_MIN_INTERVAL_AUTH;
		} catch (Exception e) {
			addLog(Log.getStackTraceString(e));
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; results leave the service through the ACTION_NOTIFY and
		// ACTION_MNT_NOTIFY broadcasts.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// 強制終了時は再起動しない
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		addLog("onDestroy");

		// Teardown order: stopScan acts only while in SCAN, disconnect moves to WAIT_STOP and
		// releases notifications, then the disconnected hook runs and the timer stops.
		stopForeground(true);
		stopScan();
		disconnect();
		onSppDisconnected();
		// Cancelling the timer stops further TimeoutTask runs; the timer exists only after
		// scanStart succeeded.
		if (null != conWaitTimer) {
			try {
				conWaitTimer.cancel();
			} catch (Exception e) {
			}
		}
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see
	 * android.bluetooth.BluetoothAdapter.LeScanCallback#onLeScan(android.bluetooth
	 * .BluetoothDevice, int, byte[])
	 */
	@Override
	public synchronized void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {

		// onLeScan is synchronized, so scan results are handled one at a time; a null record is
		// dropped before it is logged.
		if (null == scanRecord) {
			return;
		}

		addLog("" + Utility.byteToHex(scanRecord));
		// スキャン中以外は無視
		if (sppStatus != SppStatus.SCAN) {
			return;
		}

		// A null result means the record lacked an accepted service UUID or a matching
		// manufacturer frame.
		AdvertisingData eventData = getAcceptADV(scanRecord, rssi);
		if (null == eventData) {
			// SPPサービスがない場合は無視
			return;
		}

		// 直前に認証した部屋のADVは一定時間無視する
		if (new Date().getTime() - lastAuthTime.getTime() < AUTH_INTERVAL && lastRoomNo == eventData.sequenceId) {
			// Example: an advertisement whose sequenceId equals lastRoomNo, arriving 3000 ms after
			// lastAuthTime, gives 3000 < 10000 and is dropped; it is accepted once 10000 ms have
			// passed. Both values are static, so the window spans service instances in one
			// process.
			return;
		}
		// The device's MAC address is stored as deviceName, so filterMac entries must be MAC
		// strings that match exactly; a null filterMac filters nothing.
		eventData.deviceName = device.getAddress();

		if (filterMac != null) {
			for (String filter : filterMac) {
				if (eventData.deviceName.equals(filter)) {
					addLog("filter cancel");
					return;
				}
			}
		}

		// startProc marks the start of the connection wait, and leaving SCAN makes any later scan
		// results return early.
		startProc = new Date();
		setSppStatus(SppStatus.WAIT_CONNECT);
		// スキャン停止
		btAdapter.stopLeScan(this);

		advData = eventData;
		// autoConnect is false, so a direct connection is attempted; the callback holds this
		// service and advData is already set for it to read.
		device.connectGatt(this, false, getBtGattCallback());
	}

	/**
	 * データ送信処理
	 */
	final void _sendData() {
		// Nothing is sent without a GATT connection.
		if (null == gatt)
			return;
		// Each call writes one frame, the one at sendSequence, and advances it; exceptions are
		// only logged, so sppStatus is left as it was.
		try {
			if (advData.alv3Format) {
				sendDataAlv3();
			} else {
				sendDataAlv2();
			}
		} catch (Exception e) {
			addLog(Log.getStackTraceString(e));
		}
	}

	/**
	 * フレームチェック処理
	 */
	private boolean checkFrameFormat(byte[] data) {
		// An empty or null frame is rejected before data[0] or data[1] is read.
		if (null == data || data.length < 1)
			return false;
		if (advData.alv3Format) {
			return checkFrameFormatAlv3(data);
		} else {
			return checkFrameFormatAlv2(data);
		}
	}

	/**
	 * Alv2フレームチェック
	 */
	private boolean checkFrameFormatAlv2(byte[] data) {
		// ALV2 layout: byte 0 is the fragment index; a first frame (index 0) carries the pdu type
		// at 1 and the total length at 2–3, so it needs 4 bytes, while a continuation needs its
		// index and at least one data byte.
		if ((data[0] == 0 && data.length < 4) || data.length < 2) {
			addLog("invalid frame");
			return false;
		}
		if (data[0] == 0) {
			byte pduType = data[1];
			int len = Utility.byteToInt(data, 2, 2);
			// Size errors are reported to the lock as command 21 with code 5; the caller then
			// disconnects.
			if (SPP_LENGTH_MAX < len) {
				addLog("data too large");
				sendSppCmd((short) 21, new byte[] { 5 });
				return false;
			}
			// An encrypted pdu (type 3) needs at least 32 bytes: the 16-byte IV that sendData
			// prepends plus one 16-byte AES block.
			if (pduType == 3 && len < 32) {
				addLog("enc data too short");
				sendSppCmd((short) 21, new byte[] { 5 });
				return false;
			}
			if (len == 0) {
				addLog("data too short");
				sendSppCmd((short) 21, new byte[] { 5 });
				return false;
			}
			// A command pdu (type 0) must arrive whole in this one frame, because onRecv copies it
			// straight from here.
			if (pduType == 0 && data.length - 4 < len) {
				addLog("frame length error");
				return false;
			}
		} else if (data[0] < 0
				|| SPP_LENGTH_MAX < SPP_FRAME0_LENGTH + ((int) data[0] - 1) * SPP_FRAME1_LENGTH + (data.length - 1)) {
			// Also reached for a negative index. Example: index 14 in a 20-byte frame implies 16 +
			// 13*19 + 19 = 282, the largest accepted, while index 15 implies 301 and is refused.
			addLog("recv buffer over");
			sendSppCmd((short) 21, new byte[] { 5 });
			return false;
		}
		return true;
	}

	/**
	 * Alv3フレームチェック
	 */
	private boolean checkFrameFormatAlv3(byte[] data) {
		// ALV3 layout: byte 0 is the telegram number and byte 1 the fragment index; a first frame
		// has the pdu type at 2, a reserved byte at 3 and the length at 4–5, so it needs 6 bytes.
		if ((data[1] == 0 && data.length < 6) || data.length < 3) {
			addLog("[ALV3]invalid frame");
			return false;
		}
		if (data[1] == 0) {
			byte pduType = data[2];
			int len = Utility.byteToInt(data, 4, 2);
			if (SPP_LENGTH_MAX_ALV3 < len) {
				addLog("[ALV3]data too large");
				sendSppCmd((short) 21, new byte[] { 5 });
				return false;
			}
			if (pduType == 3 && len < 32) {
				addLog("[ALV3]enc data too short");
				sendSppCmd((short) 21, new byte[] { 5 });
				return false;
			}
			if (len == 0) {
				addLog("[ALV3]data too short");
				sendSppCmd((short) 21, new byte[] { 5 });
				return false;
			}
			if (pduType == 0 && data.length - 6 < len) {
				addLog("[ALV3]frame length error");
				return false;
			}
		} else if (data[1] < 0 || SPP_LENGTH_MAX_ALV3 < SPP_FRAME0_LENGTH_ALV3
				+ ((int) data[1] - 1) * SPP_FRAME1_LENGTH_ALV3 + (data.length - 2)) {
			// Example: index 13 in a 20-byte frame implies 14 + 12*18 + 18 = 248 and passes; index
			// 14 implies 266, which is over 256.
			addLog("[ALV3]recv buffer over");
			sendSppCmd((short) 21, new byte[] { 5 });
			return false;
		}
		return true;
	}

	private BluetoothGattCallback getBtGattCallback() {
		// A new callback is built for each connection attempt and holds a reference to this
		// service.
		return new BleGattCallback(this);
	}

	/**
	 * 最大送信シーケンス取得
	 */
	private int getMaxSendIndex() {
		// Returns the highest continuation index for sendBuffer. Example: a 100-byte buffer gives
		// ceil(84/19) = 5 for ALV2 and ceil(86/18) = 5 for ALV3, so indices 0 to 5; onRecvMan
		// checks resend requests against this value.
		if (advData.alv3Format) {
			if (sendBuffer.length <= SPP_FRAME0_LENGTH_ALV3)
				return 0;
			return (int) Math.ceil((sendBuffer.length - SPP_FRAME0_LENGTH_ALV3) / (double) SPP_FRAME1_LENGTH_ALV3);
		}
		if (sendBuffer.length <= SPP_FRAME0_LENGTH)
			return 0;
		return (int) Math.ceil((double) (sendBuffer.length - SPP_FRAME0_LENGTH) / (double) SPP_FRAME1_LENGTH);
	}

	/**
	 * SPP初期化
	 */
	final void initSpp() {
		// Both buffers hold 256 bytes; sendData later replaces sendBuffer with the message it
		// sends.
		recvBuffer = new byte[BUFFER_MAX];
		sendBuffer = new byte[BUFFER_MAX];

		// chTx must already be set, or this line throws.
		descCccd = this.chTx.getDescriptor(CCCD);
		isWriteRes = false;

		// With the descriptor present, retry is reset so the next wait starts counting from zero,
		// and notifications are enabled.
		if (null != descCccd) {
			retry = 0;
			startProc = new Date();
			updateCccd();
			return;
		}

		// service discoverが未だCompleteしていない場合はBLEのサービスデータベースの更新も実行させる
		if (retry++ < RETRY_MAX) {
			// サポートされているならデータベースのリフレッシュを行う。
			if (refreshDeviceCache(gatt)) {
				// retry rises on each call that finds no CCCD, so there are at most RETRY_MAX (10)
				// cache-refresh and discovery rounds before the service gives up.
				gatt.discoverServices();
			} else {
				// リフレッシュ失敗時は切断
				addLog("gatt refresh error");
				discAndStop();
			}
			return;
		}
		addLog("discover retry over");
		discAndStop();
	}

	/**
	 * 接続時のデバイスキャッシュを再作成するように指示します。
	 * これは隠しAPIなので新しいバージョンでは変更される可能性があります。
	 * <p>
	 * 変更されていた場合は false を返します。
	 * </p>
	 */
	final boolean refreshDeviceCache(BluetoothGatt gatt) {
		// getMethod throws when no public no-argument refresh method exists; that exception, or
		// any failure from invoke, is swallowed and false is returned, and initSpp treats false as
		// a reason to disconnect.
		try {
			BluetoothGatt target = gatt;
			Method method = target.getClass().getMethod("refresh");
			if (method != null) {
				boolean res = ((Boolean) method.invoke(target)).booleanValue();
				addLog("refresh GATT DB:" + res);
				return res;
			}
		} catch (Exception e) {
		}
		return false;
	}

	/** ALV2形式データ送信 */
	private void sendDataAlv2() {
		byte[] frame = null;
		// The post-increment makes the next call send the following fragment.
		int index = sendSequence++;
		if (0 == index) {
			int len = SPP_FRAME0_LENGTH;
			if (len >= sendBuffer.length)
				len = sendBuffer.length;
			frame = new byte[len + 4];
			frame[0] = 0;
			frame[1] = sendPduType;
			// The length field carries the whole buffer length, not this frame's, so the receiver
			// can tell how many continuations follow.
			Utility.setIntToByte(frame, 2, sendBuffer.length, 2);
			System.arraycopy(sendBuffer, 0, frame, 4, len);
		} else {
			int len = SPP_FRAME1_LENGTH;
			// Example: for a 40-byte buffer, frame 1 starts at offset 16 and carries 19 bytes (24
			// remain); frame 2 starts at 35 and carries the last 5 bytes in a 6-byte frame.
			if (SPP_FRAME1_LENGTH >= sendBuffer.length - ((index - 1) * SPP_FRAME1_LENGTH + SPP_FRAME0_LENGTH)) {
				len = sendBuffer.length - ((index - 1) * SPP_FRAME1_LENGTH + SPP_FRAME0_LENGTH);
			}
			frame = new byte[len + 1];
			frame[0] = (byte) index;
			System.arraycopy(sendBuffer, (index - 1) * SPP_FRAME1_LENGTH + SPP_FRAME0_LENGTH, frame, 1, len);
		}
		writeRawCharacteristic(index, frame);
	}

	/**
	 * ALV3形式データ送信
	 */
	private void sendDataAlv3() {
		byte[] frame = null;
		int index = sendSequence++;
		if (0 == index) {
			int len = SPP_FRAME0_LENGTH_ALV3;
			if (len >= sendBuffer.length)
				len = sendBuffer.length;
			frame = new byte[len + 6];
			// Every ALV3 frame repeats the current telegram number; in the first frame, byte 1 is
			// index 0 and byte 3 is reserved as zero.
			frame[0] = (byte) sendTelegram;
			frame[1] = 0;
			frame[2] = sendPduType;
			frame[3] = 0;
			Utility.setIntToByte(frame, 4, sendBuffer.length, 2);
			System.arraycopy(sendBuffer, 0, frame, 6, len);
		} else {
			int len = SPP_FRAME1_LENGTH_ALV3;
			if (SPP_FRAME1_LENGTH_ALV3 >= sendBuffer.length
					- ((index - 1) * SPP_FRAME1_LENGTH_ALV3 + SPP_FRAME0_LENGTH_ALV3)) {
				// Example: for a 40-byte buffer, frame 1 carries bytes 14 to 31 (18 bytes) and
				// frame 2 the last 8 bytes at offset 32.
				len = sendBuffer.length - ((index - 1) * SPP_FRAME1_LENGTH_ALV3 + SPP_FRAME0_LENGTH_ALV3);
			}
			frame = new byte[len + 2];
			frame[0] = (byte) sendTelegram;
			frame[1] = (byte) index;
			System.arraycopy(sendBuffer, (index - 1) * SPP_FRAME1_LENGTH_ALV3 + SPP_FRAME0_LENGTH_ALV3, frame, 2, len);
		}
		writeRawCharacteristic(index, frame);
	}

	private void writeRawCharacteristic(int index, byte[] frame) {
		addLog("write:" + index + ":" + Utility.byteToHex(frame));
		// sending is marked before the write is queued; fragments use write-without-response.
		sending = true;
		chRx.setValue(frame);
		chRx.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
		gatt.writeCharacteristic(chRx);
	}

	/**
	 * RSSI通知ブロードキャスト送信
	 * 
	 * @param rssi
	 *            受信RSSI
	 */
	private void sendRssiBroadcast(int rssi) {
		Intent intent = new Intent(ACTION_MNT_NOTIFY);
		// Notify type 1 carries the advertisement RSSI and this process's pid.
		intent.putExtra(EXT_NOTIFY_TYPE, 1);
		intent.putExtra(EXT_RSSI, (int) rssi);
		intent.putExtra(EXT_PID, android.os.Process.myPid());
		sendBroadcast(intent);
	}

	/**
	 * ログ追加
	 * 
	 * @param log
	 *            エラーメッセージ
	 */
	protected void addLog(String log) {
		// Entries keep arrival order, each stamped with the current time.
		TimestampedMessage alertLog = new TimestampedMessage(new Date(), log);
		logList.add(alertLog);
	}

	/**
	 * AES暗号/復号
	 * 
	 * @param encrypt
	 *            暗号化する場合は true、複合する場合は false
	 * @param keyByte
	 *            暗号/復号で使用する鍵
	 * @param ivByte
	 *            暗号/復号で使用するIV
	 * @param targetData
	 *            暗号/復号の対象データ
	 * @return 結果データを格納するバッファ、暗号/復号で異常があった場合は null
	 */
	public byte[] crypt(boolean encrypt, byte[] keyByte, byte[] ivByte, byte[] targetData) {
		// The one shared Cipher is re-initialised on every call. Any failure, such as a wrong key
		// or IV size or bad padding on decrypt, returns null after logging; encKey is 16 bytes, so
		// AES-128 is used.
		try {
			SecretKeySpec secretKey = new SecretKeySpec(keyByte, "AES");
			IvParameterSpec iv = new IvParameterSpec(ivByte);
			if (encrypt) {
				aes.init(Cipher.ENCRYPT_MODE, secretKey, iv);
				return aes.doFinal(targetData);
			} else {
				aes.init(Cipher.DECRYPT_MODE, secretKey, iv);
				return aes.doFinal(targetData);
			}
		} catch (Exception e) {
			addLog(Log.getStackTraceString(e));
			return null;
		}
	}

	/**
	 * 切断・終了
	 */
	public void discAndStop() {
		// No connection has been started from DISC or SCAN, so the service stops itself and
		// onDestroy does the cleanup; in any other state the GATT link is closed first.
		if (sppStatus == SppStatus.DISC || sppStatus == SppStatus.SCAN) {
			stopSelf();
		} else {
			disconnect();
		}
	}

	/**
	 * SPP切断
	 */
	public void disconnect() {

		// chTx is cleared after notifications are turned off, so a second call skips that step;
		// errors while disconnecting are ignored.
		startProc = new Date();
		setSppStatus(SppStatus.WAIT_STOP);

		if (null != gatt) {
			try {
				if (null != chTx) {
					gatt.setCharacteristicNotification(chTx, false);
					chTx = null;
				}
				gatt.disconnect();
			} catch (Exception e) {
				// 切断のエラーは無視
			}
		}
	}

	/**
	 * SPP切断(OFFLINE後)
	 */
	public void disconnect(int timeout) {

		// No GATT call is made here; only the timeout and the WAIT_DISC state are recorded, and
		// startProc is reset.
		startProc = new Date();
		waitDiscTimeout = timeout;
		setSppStatus(SppStatus.WAIT_DISC);
	}

	/**
	 * ADVからSPPサービスUUIDとSPPフレームを抜き出します。
	 * 
	 * @param record
	 *            スキャンレコード
	 * @param rssi
	 *            受信RSSI
	 * @return 受け入れ可能なADV情報、なければ null
	 */
	protected AdvertisingData getAcceptADV(byte[] record, int rssi) {

		// Walks the AD structures: each is a length byte followed by that many bytes, the first
		// being the AD type.
		AdvertisingData result = null;
		int index = 0;
		boolean sppSvrFound = false;
		boolean alv3Found = false;

		while (index < record.length) {
			// Start Data Unit
			int len = Utility.byteToInt(record[index++]);
			// A zero length marks the padding after the data; parsing also stops when the length
			// byte is the record's last byte.
			if (len == 0x00 || index >= record.length)
				break;
			// Attribute Type
			int type = record[index];

			// Type 0x07 is a complete list of 128-bit UUIDs; their bytes are little-endian, so the
			// buffer is read little-endian and the upper half comes from offset 8.
			if (type == 0x07 && len == UUID128_ADV_LENGTH && index + len <= record.length) {
				// 128bitUUID
				ByteBuffer b = ByteBuffer.allocate(16);
				b.order(ByteOrder.LITTLE_ENDIAN);
				b.put(record, index + 1, 16);
				UUID uuid = new UUID(b.getLong(8), b.getLong(0));
				// サービスUUID検索
				if (uuid.equals(MIWA_SPP_SV) || uuid.equals(MIWA_SPP_ALV3_SV)) {
					sppSvrFound |= true;
				}
				// alv3Found must be set before the ALV3 manufacturer structure in the same pass,
				// so the UUID structure has to come first in the record.
				if (uuid.equals(MIWA_SPP_ALV3_SV)) {
					alv3Found = true;
				}
				index += len;
				continue;
			}
			// type holds the signed byte, so 0xFF compares as (byte) 0xff. This ALV2 frame does
			// not check alv3Found, and a later matching structure replaces an earlier result.
			if (type == (byte) 0xff && len == SPP_ADV_LENGTH && index + len <= record.length) {
				result = new AdvertisingData();
				// SPPフレームあり UUID1
				result.pduType = Utility.byteToInt(record[index + 1]);
				result.sequenceId = Utility.byteToInt(record, index + 2, 4);
				result.errorCode = record[index + 6];
				index += len;
				continue;
			}
			if (type == (byte) 0xff && len == SPP_ADV_LENGTH_ALV3 && index + len <= record.length && alv3Found) {
				
				// The two bytes after the type, read little-endian and printed as four uppercase
				// hex digits, must equal COMPANY_ID; any other manufacturer structure is skipped.
				if (!(String.format("%04X", new Object[] { ByteBuffer.wrap(record, index + 1, 2).order(ByteOrder.LITTLE_ENDIAN).getShort() }).equals(COMPANY_ID))) {
					index += len;
					continue;
				}
				result = new AdvertisingData();
				result.pduType = Utility.byteToInt(record[index + 3]);
				result.sequenceId = Utility.byteToInt(record, index + 4, 4);
				result.errorCode = record[index + 8];
				result.alv3Format = true;
				index += len;
				continue;
			}
			// Other AD types are skipped by their length.
			index += len;
		}
		// Both a service UUID and a manufacturer frame are required.
		if (!sppSvrFound || null == result)
			return null;

		// The RSSI broadcast goes out for every accepted advertisement, before onLeScan applies
		// its room and MAC filters.
		sendRssiBroadcast(rssi);
		return result;
	}

	/**
	 * デバイスMAC取得
	 */
	protected String getDeviceMac() {
		// Returns null while no GATT connection object exists.
		if (null != gatt && null != gatt.getDevice()) {
			return gatt.getDevice().getAddress();
		} else {
			return null;
		}
	}

	/**
	 * SPP状態取得
	 */
	public SppStatus getSppStatus() {
		return sppStatus;
	}

	/**
	 * Bluetooth初期化
	 */
	public boolean initBt() {
		String errMsg;
		// The manager and adapter are cached in fields and looked up only while null.
		if (null == this.btManager && null == (btManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE))) {
			errMsg = "Unable to initialize BluetoothManager.";
		} else if (null == btAdapter && null == (btAdapter = btManager.getAdapter())) {
			errMsg = "Unable to obtain a BluetoothAdapter.";
		} else if (btAdapter.isEnabled()) {
			LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
			return (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
		} else {
			errMsg = "bluetooth adapter is off";
		}

		addLog(errMsg);
		return false;
	}

	/**
	 * AES鍵読み込み
	 * 
	 * @param mac
	 *            鍵使用デバイスMAC
	 */
	protected AesKey loadAesKey(String mac) {
		// The helper is closed in finally, even when findByMac throws.
		SQLiteOpenHelper helper = new Alv2KeyDb(this);
		try {
			SQLiteDatabase db = helper.getReadableDatabase();
			return AesKey.findByMac(db, mac);
		} finally {
			helper.close();
		}
	}

	/**
	 * 鍵交換応答受信処理
	 * 
	 * @param data
	 *            データ
	 * @param len
	 *            データ長
	 */
	public boolean onKeyExAns(byte[] data, int len) {
		addLog("");
		// Expected answer: one command byte followed by the lock's 40-byte public key, 41 bytes in
		// all.
		if (41 <= len) {
			byte[] publicKey = new byte[40];
			byte[] sharedSecret = new byte[20];

			ByteBuffer b = ByteBuffer.wrap(data, 0, 41);
			b.get(); // command
			b.get(publicKey);
			// ecdhPriKey comes from the last sendKeyExReq, so that call must come first; the first
			// 16 of the 20 shared-secret bytes become the AES key.
			if (uecc.sharedSecret(publicKey, ecdhPriKey, sharedSecret)) {
				addLog("ecdh secret:" + Utility.byteToHex(sharedSecret));
				encKey = new byte[AES_KEY_LENGTH];
				System.arraycopy(sharedSecret, 0, encKey, 0, AES_KEY_LENGTH);
				encEnable = true;
				return true;
			} else {
				addLog("ecdh failed!");
				encEnable = false;
			}
		} else {
			addLog("invalid format");
		}
		return false;
	}

	/**
	 * 鍵ロード応答受信処理
	 * 
	 * @param data
	 *            データ
	 * @param len
	 *            データ長
	 */
	public boolean onKeyLoadAns(byte[] data, int len) {
		// Byte 1 is the result code and must be 0; the value read from offset 2 is compared with
		// the stored key's creation time, and the value from offset 6 with a checksum of the
		// stored key.
		if (9 <= len) {
			addLog("受信:鍵ロード応答:" + data[1]);
			if (data[1] != 0) {
				return false;
			}

			boolean success = false;
			// aesKey must be loaded before this call; its creation time is compared in whole
			// seconds, as sendKeySave sent it.
			long creTime = aesKey.getCreated().getTime() / 1000;
			long keyCre = Utility.byteToInt(data, 2);
			addLog(String.format(Locale.US, "s/n store:%d-recv:%d", creTime, keyCre));
			if (creTime != keyCre) {
				success = false;
			} else {
				success = true;
			}

			byte[] mydata = aesKey.getKey();
			int store_checkSum = 0;
			// The stored checksum is the sum of Utility.byteToInt over each key byte; for example,
			// a 16-byte key of all 0x01 sums to 16.
			for (byte b : mydata) {
				store_checkSum += Utility.byteToInt(b);
			}
			int recv_checkSum = Utility.byteToInt(data, 6);
			addLog(String.format(Locale.US, "sum store:%d-recv:%d", store_checkSum, recv_checkSum));
			if (store_checkSum != recv_checkSum) {
				success = false;
			}

			if (success) {
				// The stored key becomes the session key only when both the creation time and the
				// checksum match.
				encEnable = true;
				encKey = aesKey.getKey();
				return true;
			}
			addLog("");
		} else {
			addLog("invalid format");
		}
		return false;
	}

	/**
	 * コマンド受信処理
	 */
	protected void onRecvMan(byte[] data, int length) {

		// Command 5 is handled in any state: the mode counter in tempData rises by one and the
		// connection ends.
		if ((short) Utility.byteToInt(data, 0, 2) == 5) {
			addLog("");
			// SAME PID
			tempData.setMode(tempData.getMode() + 1);
			discAndStop();
			return;
		}

		switch (sppStatus) {
		// TX_END waits for the lock's reply to the last fragment; command 6 returns to IDLE, runs
		// the hook and advances the ALV3 telegram number, wrapping 255 to 0.
		case TX_END:
			short cmd = (short) Utility.byteToInt(data, 0, 2);
			if (cmd == 6) {
				// 送信レスポンス成功
				startProc = new Date();
				setSppStatus(SppStatus.IDLE);
				onSppTxEnd();
				if (advData.alv3Format) {
					if (sendTelegram == MAX_SEND_TELEGRAM) {
						sendTelegram = 0;
					} else {
						sendTelegram++;
					}
				}
				break;
			}
			// Command 21 raises the error count; with detail 2 in byte 2, byte 3 names the
			// fragment index to resend from, valid from 0 to getMaxSendIndex(). Any other detail
			// ends the connection.
			if (cmd == 21) {
				tempData.setCount(tempData.getCount() + 1);
				addLog("");
				// データエラー通知
				if (data[2] == 2) {
					if (data[3] < 0 || getMaxSendIndex() < data[3]) {
						// シーケンスインデックスオーバー
						sendSppCmd((short) 21, new byte[] { 5 });
						discAndStop();
						return;
					}
					// All fragments were already sent, so the state returns to TX and sending
					// restarts at once from the requested index.
					sendSequence = data[3];
					addLog("sendSequence->:" + sendSequence);
					startProc = new Date();
					setSppStatus(SppStatus.TX);
					_sendData();
					return;
				}
				discAndStop();
			}
			break;
		case TX:
			cmd = (short) Utility.byteToInt(data, 0, 2);
			// During TX, the resend request only moves sendSequence, because frames are still
			// being written. Example: a 40-byte ALV2 buffer has maximum index 2, so a request for
			// 3 is refused with error code 5.
			if (cmd == 21) {
				tempData.setCount(tempData.getCount() + 1);
				addLog("");
				// データエラー通知
				if (data[2] == 2) {
					if (data[3] < 0 || getMaxSendIndex() < data[3]) {
						// シーケンスインデックスオーバー
						sendSppCmd((short) 21, new byte[] { 5 });
						discAndStop();
						return;
					}
					// 送信シーケンスのみ更新
					sendSequence = data[3];
					addLog("sendSequence->:" + sendSequence);
					return;
				}
				discAndStop();
			}
			break;
		}
	}

	/**
	 * SPP受信時処理
	 * 
	 * @param data
	 *            データ
	 */
	public void onRecv(byte[] data) {
		// checkFrameFormat may already have sent error 21; any invalid frame ends the connection.
		if (!checkFrameFormat(data)) {
			discAndStop();
			return;
		}

		int dataIndex = 0;
		// In ALV3 the first byte is the telegram number, which is skipped; the fragment index then
		// comes from byte 1.
		byte index = data[dataIndex++];
		if (advData.alv3Format) {
			index = data[dataIndex++];
		}
		int dataOffset = 0;
		// After this block dataIndex points at the payload, which is offset 4 for ALV2 and 6 for
		// ALV3.
		if (index == 0) {
			byte pduType = data[dataIndex++];
			if (advData.alv3Format) {
				dataIndex++;
			}
			int len = Utility.byteToInt(data, dataIndex, 2);
			dataIndex += 2;

			// コマンドデータ
			if (pduType == 0) {
				byte[] recvData = new byte[len];
				System.arraycopy(data, dataIndex, recvData, 0, len);
				onRecvComplete((byte) 0, recvData, len);
				return;
			} else {
				// 初回フレームならば受信PDUタイプと長さを保持
				if (sppStatus == SppStatus.IDLE || sppStatus == SppStatus.RX) {
					// The type and total length are kept only in IDLE or RX, so a first frame
					// arriving while sending does not overwrite them.
					recvPduType = pduType;
					recvLength = len;
				}
			}
		} else {
			if (advData.alv3Format) {
				// Example: index 2 lands at offset 16 + 19 = 35 for ALV2, or 14 + 18 = 32 for
				// ALV3.
				dataOffset = SPP_FRAME0_LENGTH_ALV3 + (index - 1) * SPP_FRAME1_LENGTH_ALV3;
			} else {
				dataOffset = SPP_FRAME0_LENGTH + (index - 1) * SPP_FRAME1_LENGTH;
			}
		}

		switch (sppStatus) {
		case IDLE:
			int recvLen = data.length - dataIndex;
			// The bound check keeps the copy inside the 256-byte recvBuffer.
			if (dataOffset < 0 || recvBuffer.length < dataOffset + recvLen) {
				addLog("recv buffer over");
				sendSppCmd((short) 21, new byte[] { 5 });
				discAndStop();
				return;
			}
			System.arraycopy(data, dataIndex, recvBuffer, dataOffset, recvLen);
			// データチェック
			if (index != 0) {
				addLog("invalid sequence");
				sendSppCmd((short) 21, new byte[] {});
				return;
			}
			// Example: recvLength 10 with 10 payload bytes in the first frame completes at once
			// with RX_END and acknowledgement 6; otherwise RX expects index 1 next.
			if (recvLength <= recvLen) {
				startProc = new Date();
				setSppStatus(SppStatus.RX_END);
				sendSppCmd((short) 6, null);
				return;
			}
			retry = 0;
			startProc = new Date();
			recvSequence = 0;
			setSppStatus(SppStatus.RX);
			break;
		case RX:
			recvLen = data.length - dataIndex;
			if (dataOffset < 0 || recvBuffer.length < dataOffset + recvLen) {
				addLog("recv buffer over");
				sendSppCmd((short) 21, new byte[] { 5 });
				discAndStop();
				return;
			}
			System.arraycopy(data, dataIndex, recvBuffer, dataOffset, recvLen);
			// An index at or below recvSequence is copied again without any state change; a gap
			// sends an empty error 21 and stays in RX.
			if (index > recvSequence) {
				// シーケンス抜け
				if (recvSequence + 1 < index) {
					addLog("RX seq error");
					startProc = new Date();
					sendSppCmd((short) 21, new byte[] {});
					return;
				}
				// Example: with recvLength 40 in ALV2, frame 1 ends at 16 + 19 = 35 and frame 2 at
				// 35 + 5 = 40, which moves to RX_END.
				if (recvLength <= dataOffset + recvLen) {
					recvSequence = index;
					startProc = new Date();
					setSppStatus(SppStatus.RX_END);
					sendSppCmd((short) 6, null);
					return;
				}
				startProc = new Date();
				recvSequence = index;
			}
			break;
		case TX:
			// Data arriving while sending abandons the outgoing message: the state returns to IDLE
			// and an empty error 21 is sent. States without a case ignore the frame.
			addLog("DATA on TX");
			setSppStatus(SppStatus.IDLE);
			sendSppCmd((short) 21, new byte[] {});
			break;
		case TX_END:
			addLog("DATA on TX_END");
			setSppStatus(SppStatus.IDLE);
			sendSppCmd((short) 21, new byte[] {});
			break;
		case WAIT_TX:
			addLog("DATA on WAIT_TX");
			setSppStatus(SppStatus.IDLE);
			sendSppCmd((short) 21, new byte[] {});
			break;
		}
	}

	/**
	 * SPP受信完了時処理
	 * 
	 * @param type
	 *            受信データタイプ（コマンド・Raw・暗号化Raw）
	 * @param data
	 *            アプリケーション受信データ
	 * @param len
	 *            アプリケーション受信データ長
	 */
	protected void onRecvComplete(byte type, byte[] data, int len) {
		// The base implementation only logs; subclasses override it to consume type, data and len.
		addLog("recv end:" + Utility.byteToHex(recvBuffer, 0, recvLength));
		return;
	}

	/**
	 * SPP接続完了時処理
	 */
	protected void onSppConnected() {
		return;
	}

	/**
	 * SPP切断完了時処理
	 */
	protected void onSppDisconnected() {
		// Empty hook that onDestroy calls.
		return;
	}

	/**
	 * SPP送信完了時処理
	 */
	protected void onSppTxEnd() {
		// Empty hook that onRecvMan calls once a send has been acknowledged with command 6.
		return;
	}

	/**
	 * AES鍵保存
	 * 
	 * @param key
	 *            保存する鍵
	 */
	protected void saveAesKey(AesKey key) {
		// Upsert keyed by MAC: an existing row is updated, otherwise a new one is inserted; the
		// helper is closed in finally.
		SQLiteOpenHelper helper = new Alv2KeyDb(this);
		try {
			SQLiteDatabase db = helper.getWritableDatabase();
			AesKey loadKey = AesKey.findByMac(db, key.getMac());
			if (loadKey != null) {
				key.update(db);
			} else {
				key.insert(db);
			}
			addLog("SAVE:" + key.getMac() + ":" + Utility.byteToHex(key.getKey()));
		} finally {
			helper.close();
		}
	}

	/**
	 * スキャン準備完了
	 * 
	 * @return 成功時にtrue
	 */
	public boolean scanStart(int tm) {

		// In any state other than DISC, nothing changes and true is returned.
		if (sppStatus != SppStatus.DISC) {
			// すでにスキャン中
			return true;
		}
		addLog("スキャン開始");
		scanTimeout = tm;
		scanResult = 0;
		startProc = new Date();
		setSppStatus(SppStatus.SCAN);
		// btAdapter must come from a successful initBt. A null UUID filter passes every
		// advertisement to onLeScan; on failure the state goes back to DISC.
		if (btAdapter.startLeScan(null, this)) {
			setConWaitTimer();
			return true;
		} else {
			setSppStatus(SppStatus.DISC);
			addLog("初期化異常：停止しました");
			return false;
		}
	}

	/**
	 * スキャン結果通知ブロードキャスト送信
	 */
	protected void sendBroadcast(int type, int res) {

		// This overload wraps Context.sendBroadcast with an ACTION_NOTIFY intent carrying the
		// type, the result and the pid.
		addLog(String.format(Locale.US, "sendBroadcast type=%d res=%02x", type, res));

		// スキャン結果通知
		Intent intent = new Intent(ACTION_NOTIFY);
		intent.putExtra(EXT_NOTIFY_TYPE, type);
		intent.putExtra(EXT_RESULT, res);
		intent.putExtra(EXT_PID, android.os.Process.myPid());
		sendBroadcast(intent);
	}

	/**
	 * SPP送信
	 * 
	 * @param data
	 *            データ
	 * @param type
	 *            送信データタイプ（Raw・暗号化Raw）
	 * @param timeout
	 *            送信タイムアウト
	 */
	public void sendData(byte[] data, byte type, int timeout) {
		addLog(String.format("", Utility.byteToHex(data)));
		// Outside IDLE the message is dropped without notice.
		if (sppStatus != SppStatus.IDLE) {
			return;
		}
		// A raw send (type 1) also turns encEnable off, so sending the key-exchange request or
		// other raw commands ends encrypted mode.
		if (type == 1) {
			sendPduType = 1;
			sendBuffer = data;
			encEnable = false;
		}
		// 暗号化して送信
		else if (type == 3) {
			if (!encEnable) {
				addLog("");
				discAndStop();
				return;
			}
			sendPduType = 3;
			// 暗号化データ送信
			byte[] ivData = new byte[16];
			secureRandom.nextBytes(ivData);
			byte[] encData = crypt(true, encKey, ivData, data);
			byte[] sendData = new byte[ivData.length + encData.length];
			System.arraycopy(ivData, 0, sendData, 0, ivData.length);
			System.arraycopy(encData, 0, sendData, ivData.length, encData.length);
			sendBuffer = sendData;
		} else {
			// Every other type is sent unencrypted as pdu 2, and encEnable is left unchanged.
			sendPduType = 2;
			sendBuffer = data;
		}

		// 送信シーケンス・タイムアウト初期化
		this.retry = 0;
		this.sendSequence = 0;
		this.sendTimeout = timeout;
		Date now = new Date();
		long diff = (now.getTime() - lastDataSend.getTime());
		startProc = now;
		// A gap of more than 80 ms since lastDataSend sends the first frame now; otherwise WAIT_TX
		// holds the message back.
		if (80 < diff) {
			setSppStatus(SppStatus.TX);
			_sendData();
		} else {
			// 送信インターバルを開けるために送信待ち
			setSppStatus(SppStatus.WAIT_TX);
		}
	}

	/**
	 * 鍵交換要求する
	 * 
	 * @return 鍵生成に成功した場合 true
	 */
	public boolean sendKeyExReq() {
		// A fresh key pair is made on each call, and its private half is kept for onKeyExAns; the
		// 41-byte request is command 1 followed by the 40-byte public key.
		byte[] publicKey = new byte[40];
		ecdhPriKey = new byte[20];
		encEnable = false;
		if (!uecc.makeKey(publicKey, ecdhPriKey)) {
			addLog("make key NG");
			return false;
		}
		ByteBuffer buf = ByteBuffer.allocate(41);
		buf.put((byte) 1); // コマンド
		buf.put(publicKey);
		addLog("送信:鍵交換要求");
		sendData(buf.array(), (byte) 1, 200);
		return true;
	}

	/**
	 * 鍵ロード要求を送信する
	 * 
	 * @param limit
	 */
	public void sendKeyLoadReq(Date limit) {
		ByteBuffer buf = ByteBuffer.allocate(5);
		buf.put((byte) 4); // コマンド
		// The limit is sent in whole seconds as 4 bytes, most significant first; for example,
		// 0x12345678 goes out as 12 34 56 78.
		long limitTime = limit.getTime() / 1000;
		byte[] limitByte = { // 4
		(byte) (limitTime >> 24), (byte) (limitTime >> 16), (byte) (limitTime >> 8), (byte) limitTime };
		buf.put(limitByte);
		addLog("送信:鍵ロード要求");
		sendData(buf.array(), (byte) 1, 200);
	}

	/**
	 * AES鍵を生成し、鍵セーブ通知を送信する
	 * 
	 * @param limit
	 */
	public void sendKeySave(Date limit) {
		// MAC取得
		String mac = getDeviceMac();
		// Wraps the current encKey and MAC in a new AesKey; its creation time in seconds, 4 bytes
		// most significant first, is sent with command 3 and later checked by onKeyLoadAns.
		// Writing the key to the database is left to saveAesKey.
		aesKey = new AesKey();
		aesKey.setMac(mac);
		aesKey.setKey(encKey);
		aesKey.setCheckOut(limit);
		ByteBuffer buf = ByteBuffer.allocate(5);
		buf.put((byte) 3); // コマンド
		long creTime = aesKey.getCreated().getTime() / 1000;
		byte[] creTimeByte = { // 4
		(byte) (creTime >> 24), (byte) (creTime >> 16), (byte) (creTime >> 8), (byte) creTime };
		buf.put(creTimeByte);
		addLog("送信:鍵セーブ通知");
		sendData(buf.array(), (byte) 1, 200);
	}

	/**
	 * 通知ブロードキャスト送信(ACTION_MNT_NOTIFY)
	 * 
	 * @param type
	 *            通知種別
	 * @param res
	 *            結果
	 */
	protected void sendMntBroadcast(int type, int res) {

		addLog(String.format(Locale.US, "sendMentBroadcast type=%d res=%02x", type, res));

		// Same extras as sendBroadcast, sent under ACTION_MNT_NOTIFY.
		Intent intent = new Intent(ACTION_MNT_NOTIFY);
		intent.putExtra(EXT_NOTIFY_TYPE, type);
		intent.putExtra(EXT_RESULT, res);
		intent.putExtra(EXT_PID, android.os.Process.myPid());
		sendBroadcast(intent);
	}

	/**
	 * SPPコマンド送信処理
	 * 
	 * @param cmd
	 *            コマンド
	 * @param data
	 *            データ
	 */
	public void sendSppCmd(short cmd, byte[] data) {
		// Builds a first-frame command: index 0 and pdu 0, a length of payload plus 2, the 2-byte
		// command, then the data, with ALV3 adding the telegram byte and index 0 in front.
		// Example: (21, {5}) in ALV2 becomes 00 00 00 03 00 15 05, since ByteBuffer writes
		// big-endian.
		int len = 0;
		if (null != data) {
			len = data.length;
		}

		// 送信バッファ作成
		ByteBuffer b;
		if (advData.alv3Format) {
			b = ByteBuffer.allocate(len + 8);
		} else {
			b = ByteBuffer.allocate(len + 6);
		}
		if (advData.alv3Format) {
			b.put((byte) sendTelegram);
			b.put((byte) 0);
		}

		b.put((byte) 0);
		b.put((byte) 0);
		b.putShort((short) (len + 2));
		b.putShort(cmd);
		if (null != data) {
			b.put(data);
		}
		chRx.setValue(b.array());
		// isWriteRes, which initSpp resets to false, picks an acknowledged write over
		// write-without-response.
		if (isWriteRes) {
			addLog("writeRes(CMD):" + Utility.byteToHex(b.array()));
			chRx.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		} else {
			addLog("write(CMD):" + Utility.byteToHex(b.array()));
			chRx.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
		}
		gatt.writeCharacteristic(chRx);
	}

	/**
	 * 連携用スキャン用タイマー開始
	 */
	public void setConWaitTimer() {
		conWaitTimer = new Timer();
		// The first run is immediate and later runs follow every CONN_TIMER_INTERVAL ms on the
		// Timer's own thread.
		conWaitTimer.schedule(new TimeoutTask(this), new Date(), CONN_TIMER_INTERVAL);
	}

	/**
	 * SPP状態更新
	 */
	public void setSppStatus(SppStatus status) {

		// The state and the log change only when the status actually differs.
		if (sppStatus != status) {
			addLog("STATUS:" + sppStatus + "" + status);
			sppStatus = status;
		}
	}

	/**
	 * 通知処理
	 * 
	 * @param msg
	 *            メッセージ
	 */
	public void showMessage(String msg) {
		addLog(msg);
		// The toast is posted to the Handler made in onCreate.
		handler.post(new ShowToastTask(this, msg));
	}

	/**
	 * スキャン停止
	 */
	public void stopScan() {
		// Only an active scan is stopped; the state returns to DISC.
		if (sppStatus == SppStatus.SCAN) {
			setSppStatus(SppStatus.DISC);
			btAdapter.stopLeScan(this);
		}
	}

	/***
	 * CCCDを更新して受信通知を有効にします。
	 * 
	 **/
	public void updateCccd() {
		addLog("updateCccd");
		// Android needs both the local notification switch and the CCCD descriptor write before
		// notifications arrive; descCccd must be non-null, as initSpp checks.
		gatt.setCharacteristicNotification(chTx, true);
		// 受信通知が上がってくるように設定
		setSppStatus(SppStatus.WAIT_UPDATE_CCCD);

		byte[] value;
		value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
		descCccd.setValue(value);
		gatt.writeDescriptor(descCccd);
	}

}
