package com.oblevex.justinmobile.sdk.ble

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import com.oblevex.justinmobile.sdk.common.DigitalKeyRetrieveParams
import com.oblevex.justinmobile.sdk.common.TechnologyVersion
import com.oblevex.justinmobile.sdk.common.UnlockingMode
import com.oblevex.justinmobile.sdk.common.UnlockingParams
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.model.DigitalKey
import com.oblevex.justinmobile.sdk.model.JustinResult
import com.seltetor.fragments.MainActivity
import com.seltetor.managers.DigitalKeys.Models.DigitalKeysMobileKey
import com.seltetor.managers.DigitalKeys.Salto.SaltoDigitalKeysManager
import com.seltetor.managers.DigitalKeys.StartScanningStatus
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Unlocking from SaltoDigitalKeysManager, and through [JustinBle] with the arguments the manager passes: BLE scan,
 * connection, the lock's protocol (the lock side is played through the GATT broadcasts of a [JustinBleService]
 * stand-in).
 */
@RunWith(RobolectricTestRunner::class)
class JustinBleTest {
    private lateinit var app: Application
    private lateinit var lock: LockService
    private val events = mutableListOf<String>()
    private val results = mutableListOf<JustinResult>()
    private val failures = mutableListOf<JustinException>()
    private val asked = mutableListOf<DigitalKeyRetrieveParams>()

    /** GATT side of the lock: records what the SDK reads, writes and subscribes to. */
    class LockService : JustinBleService() {
        val connects = mutableListOf<String>()
        var disconnects = 0
        val reads = mutableListOf<UUID>()
        val writes = mutableListOf<Pair<UUID, String>>()
        val subscribed = mutableListOf<UUID>()
        private val service = BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            addCharacteristic(BluetoothGattCharacteristic(READ, BluetoothGattCharacteristic.PROPERTY_READ, 0))
            addCharacteristic(BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE, 0))
        }

        override fun connect(address: String): Boolean = connects.add(address)
        override fun disconnect() { disconnects++ }
        override fun close() {}
        override val supportedGattServices: List<BluetoothGattService> get() = listOf(service)
        override fun readCharacteristic(characteristic: BluetoothGattCharacteristic) = reads.add(characteristic.uuid)
        @Suppress("DEPRECATION")
        override fun writeCharacteristic(characteristic: BluetoothGattCharacteristic) =
            writes.add(characteristic.uuid to hex(characteristic.value))
        override fun enableCharacteristicIndication(characteristic: BluetoothGattCharacteristic, enabled: Boolean) =
            subscribed.add(characteristic.uuid)
        override fun enableCharacteristicNotification(characteristic: BluetoothGattCharacteristic, enabled: Boolean) =
            subscribed.add(characteristic.uuid)
    }

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        ReflectionHelpers.setStaticField(JustinBle::class.java, "instance", null)
        val factory = Class.forName("com.oblevex.justinmobile.obscured.BleConnectionFactory").getField("INSTANCE").get(null)
        ReflectionHelpers.getField<MutableMap<*, *>>(factory, "connections").clear()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter()).setEnabled(true)
        lock = LockService()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, JustinBleService::class.java), lock.onBind(Intent())
        )
    }

    private fun adapter(): BluetoothAdapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    /** The call of SaltoDigitalKeysManager.startScanning, with [keyHex] as the reservation's key. */
    private fun startUnlocking(keyHex: String, version: TechnologyVersion = TechnologyVersion.V1) {
        JustinBle.getInstance(app).startUnlocking(
            object : IJustinBleDigitalKeyRetriever {
                override fun retrieve(digitalKeyRetrieveParams: DigitalKeyRetrieveParams): DigitalKey {
                    asked.add(digitalKeyRetrieveParams)
                    return DigitalKey(keyHex)
                }
            },
            object : IJustinBleResultAndDiscoverCallbacks {
                override fun onDeviceFound() { events.add("found") }
                override fun onSuccess(result: JustinResult) { results.add(result) }
                override fun onFailure(exception: JustinException) { failures.add(exception) }
            },
            UnlockingParams.Builder().unlockingMode(UnlockingMode.STANDARD_MODE).technologyVersion(version).build()
        )
    }

    /** Advertises [record] and lets the scan interval pass. */
    private fun advertise(record: ByteArray, address: String = "AA:BB:CC:DD:EE:01") {
        val scanner = shadowOf(adapter().bluetoothLeScanner)
        assertEquals("scan running", 1, scanner.scanCallbacks.size)
        @Suppress("DEPRECATION")
        val result = ScanResult(adapter().getRemoteDevice(address), ScanRecord.parseFromBytes(record), -60, 0L)
        scanner.scanCallbacks.first().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun gatt(action: String, data: String? = null) {
        val intent = Intent(action)
        if (data != null) intent.putExtra(JustinBleService.EXTRA_DATA, data)
        app.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Connects and lets the lock answer the protocol version [frame]. */
    private fun connectAndAnswerVersion(frame: String) {
        gatt(JustinBleService.ACTION_GATT_CONNECTED)
        gatt(JustinBleService.ACTION_GATT_SERVICES_DISCOVERED)
        assertEquals(READ, lock.reads.last())
        gatt(JustinBleService.ACTION_DATA_AVAILABLE, frame)
    }

    @Test
    fun legacyLockOpensThroughSaltoDigitalKeysManager() {
        MainActivity.mainActivityInstance = Robolectric.buildActivity(MainActivity::class.java).get()
        val door = DigitalKeysMobileKey()
        door.keyId = LEGACY_KEY
        door.label = "Room 101"
        val statuses = mutableListOf<StartScanningStatus>()
        SaltoDigitalKeysManager.getInstance().startScanning(door) { statuses.add(it) }
        advertise(LEGACY_ADV)
        assertTrue("scan stopped", shadowOf(adapter().bluetoothLeScanner).scanCallbacks.isEmpty())
        assertEquals(listOf("AA:BB:CC:DD:EE:01"), lock.connects)

        connectAndAnswerVersion("010001") // protocol 0100, little endian
        assertEquals(listOf(READ), lock.subscribed)
        gatt(JustinBleService.ACTION_GATT_WROTE_DESCRIPTOR)
        assertEquals(WRITE to "021122334455", lock.writes.last())

        val nonce = "00112233445566778899AABBCCDDEEFF"
        gatt(JustinBleService.ACTION_DATA_AVAILABLE, "03$nonce")
        val cipher = Cipher.getInstance("AES/CBC/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(unhex(SIGNING_KEY), "AES"), IvParameterSpec(ByteArray(16)))
        assertEquals(WRITE to "04" + hex(cipher.doFinal(unhex(nonce))), lock.writes.last())

        gatt(JustinBleService.ACTION_DATA_AVAILABLE, "0500")
        assertEquals(1, statuses.size)
        assertTrue(statuses[0].isDidUnlock)
        assertEquals("Room 101", statuses[0].doorName)
        assertEquals(1, lock.disconnects)

        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN)
        SaltoDigitalKeysManager.getInstance().startScanning(door) { statuses.add(it) }
        assertEquals(2, statuses.size)
        assertTrue(statuses[1].isAllowRescan && !statuses[1].isDidUnlock)
        assertEquals(JustinException.describe(506), statuses[1].userMessage)
    }

    @Test
    fun lostConnectionIsRetriedOnceThenReported() {
        startUnlocking(LEGACY_KEY)
        advertise(LEGACY_ADV)
        connectAndAnswerVersion("010001")
        gatt(JustinBleService.ACTION_GATT_DISCONNECTED)
        assertEquals("retried", 2, lock.connects.size)
        assertTrue(failures.isEmpty())

        connectAndAnswerVersion("010001")
        gatt(JustinBleService.ACTION_GATT_DISCONNECTED)
        assertEquals(2, lock.connects.size)
        assertEquals(listOf(406), failures.map { it.errorCode })
        assertTrue(results.isEmpty())
    }

    @Test
    fun unsupportedVersionAndUnreadableKeyAreReported() {
        startUnlocking(LEGACY_KEY)
        advertise(LEGACY_ADV)
        connectAndAnswerVersion("010003") // protocol 0300
        assertEquals(listOf(412), failures.map { it.errorCode })
        assertTrue(asked.isEmpty())

        startUnlocking("NOT HEX")
        advertise(LEGACY_ADV)
        connectAndAnswerVersion("010001")
        assertEquals(listOf(412, 402), failures.map { it.errorCode })
    }

    /** A BLUEnet lock up to the start of the JustIN protocol (stack 0200). */
    private fun connectBluenet(keyHex: String) {
        startUnlocking(keyHex, TechnologyVersion.V2)
        advertise(BLUENET_ADV)
        assertEquals(listOf("found"), events)
        gatt(JustinBleService.ACTION_GATT_CONNECTED)
        gatt(JustinBleService.ACTION_GATT_SERVICES_DISCOVERED)
        assertEquals("SBAPS app protocol TLV", WRITE to "C00101", lock.writes.last())
        gatt(JustinBleService.ACTION_DATA_WRITE_FINISHED)
        assertEquals(READ, lock.reads.last())
        gatt(JustinBleService.ACTION_DATA_AVAILABLE, "010002" + "C008" + INSTALLATION_ID + "C104" + UNIT_ID)
        assertEquals(listOf(DigitalKeyRetrieveParams(INSTALLATION_ID, UNIT_ID)), asked)
        assertEquals(listOf(READ), lock.subscribed)
    }

    @Test
    fun bluenetLockRunsJustinProtocolAndReportsAudit() {
        connectBluenet(BLUENET_KEY)
        gatt(JustinBleService.ACTION_DATA_AVAILABLE, "000201") // plain SSP packet: READ TAG 1
        assertEquals(WRITE to "0000CAFE", lock.writes.last())
        gatt(JustinBleService.ACTION_DATA_AVAILABLE, "000202") // tag 2 is not readable without security
        assertEquals(WRITE to "0001", lock.writes.last())
        gatt(JustinBleService.ACTION_DATA_AVAILABLE, "00030B00C102ABCD") // WRITE TAG 0B: op result + audit
        assertEquals(WRITE to "0000", lock.writes.last())
        gatt(JustinBleService.ACTION_DATA_WRITE_FINISHED)
        gatt(JustinBleService.ACTION_GATT_DISCONNECTED)

        assertEquals(listOf(JustinResult(0, "C102ABCD")), results)
        assertTrue(failures.isEmpty())
    }

    /** The lock's side of the SSP layer: AES-CBC with the IV chained over the packets, CRC, 0x80 padding. */
    private inner class SspLock(var key: ByteArray) {
        var iv = ByteArray(16)

        fun send(header: Int, content: ByteArray) {
            val plain = content + crc(content)
            val padded = plain.copyOf((plain.size / 16 + 1) * 16).also { it[plain.size] = 0x80.toByte() }
            val sent = aes(Cipher.ENCRYPT_MODE, padded)
            gatt(JustinBleService.ACTION_DATA_AVAILABLE, "%02X".format(header) + hex(sent))
        }

        /** The content of the answer (header, CRC and padding removed). */
        fun answer(): ByteArray {
            val raw = unhex(lock.writes.last().second)
            val plain = aes(Cipher.DECRYPT_MODE, raw.copyOfRange(1, raw.size))
            val end = plain.indexOfLast { it == 0x80.toByte() }
            assertArrayEquals("CRC", crc(plain.copyOf(end - 2)), plain.copyOfRange(end - 2, end))
            return plain.copyOf(end - 2)
        }

        private fun aes(mode: Int, data: ByteArray): ByteArray {
            val cipher = Cipher.getInstance("AES/CBC/NoPadding")
            cipher.init(mode, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
            val out = cipher.doFinal(data)
            iv = (if (mode == Cipher.ENCRYPT_MODE) out else data).copyOfRange(data.size - 16, data.size)
            return out
        }

        private fun crc(data: ByteArray): ByteArray {
            var crc = 0x6363
            for (b in data) {
                var q = (crc xor b.toInt()) and 0x0f
                crc = (crc shr 4) xor q * 0x1081
                q = (crc xor (b.toInt() shr 4)) and 0x0f
                crc = (crc shr 4) xor q * 0x1081
            }
            return byteArrayOf(crc.toByte(), (crc shr 8).toByte())
        }
    }

    @Test
    fun bluenetSecureSessionOpensAndReadsProtectedTag() {
        connectBluenet(BLUENET_KEY.replace("C2020112", "C21101$SESSION_KEY"))
        val ssp = SspLock(unhex(SESSION_KEY))
        gatt(JustinBleService.ACTION_DATA_AVAILABLE, "0101") // SSP open session, step 1
        val randomB = ssp.answer()
        assertEquals(0x01, randomB[0].toInt())
        val b = randomB.copyOfRange(1, 17)
        val a = ByteArray(16) { (0xA0 + it).toByte() }
        ssp.send(0x03, byteArrayOf(0x02) + a + rotateRight(b))
        assertArrayEquals(byteArrayOf(0x02) + rotateRight(a), ssp.answer())

        ssp.key = a.copyOf(4) + b.copyOf(4) + a.copyOfRange(12, 16) + b.copyOfRange(12, 16)
        ssp.send(0x02, byteArrayOf(0x02, 0x02)) // READ TAG 2 in the session
        assertArrayEquals(byteArrayOf(0x00) + unhex(SESSION_KEY), ssp.answer())
        assertTrue(failures.isEmpty())

        val writes = lock.writes.size
        gatt(JustinBleService.ACTION_DATA_AVAILABLE, "0101") // step 1 again: the stack stops, no audit was written
        assertEquals(writes, lock.writes.size)
        assertEquals(listOf(400), failures.map { it.errorCode })
        assertTrue(results.isEmpty())
    }

    private fun rotateRight(data: ByteArray) = byteArrayOf(data.last()) + data.copyOf(data.size - 1)

    @Test
    fun missingBluetoothPermissionIsThrownToTheCaller() {
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        try {
            startUnlocking(LEGACY_KEY)
            fail()
        } catch (e: JustinException) {
            assertEquals(507, e.errorCode)
        }
        shadowOf(adapter()).setEnabled(false)
        try {
            startUnlocking(LEGACY_KEY)
            fail()
        } catch (e: JustinException) {
            assertEquals(403, e.errorCode)
        }
    }

    companion object {
        val READ: UUID = UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17")
        val WRITE: UUID = UUID.fromString("B6E60003-E2E3-BC82-4C72-929D0D29CA17")
        const val SIGNING_KEY = "000102030405060708090A0B0C0D0E0F"
        const val INSTALLATION_ID = "0102030405060708"
        const val UNIT_ID = "0A0B0C0D"
        const val SESSION_KEY = "F0E1D2C3B4A5968778695A4B3C2D1E0F"

        /** tag 03 (IDD and AT, readable) and tag 10 (signing key) */
        const val LEGACY_KEY = "C306011122334455" + "D01100" + SIGNING_KEY

        /** tag 01 readable without security, tag 02 readable in session only, tag 0B (audit) writable without security */
        const val BLUENET_KEY = "C10305CAFE" + "C2020112" + "CB010B"

        /** flags, complete 128-bit service UUID B6E60001-... (little endian), TX power 0 */
        val LEGACY_ADV = unhex("020106" + "1107" + "17CA290D9D92724C82BCE3E2" + "0100E6B6" + "020A00")

        /** flags, Salto manufacturer frame: header 99 01, flags 01, status with the pending bit */
        val BLUENET_ADV = unhex("020106" + "06FF9901010002")

        fun hex(data: ByteArray): String = data.joinToString("") { "%02X".format(it) }
        fun unhex(text: String): ByteArray = ByteArray(text.length / 2) { text.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
    }
}
