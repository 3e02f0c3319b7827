package com.seltetor.managers.DigitalKeys.Dormakaba;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import com.seltetor.managers.DigitalKeys.AssaAbloy.AssaReaderStandIn;
import com.telmerex.mobile.sdk.GattStack;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The reader stand-in of a Dormakaba door (a Telmerex reader is a device: its BLE part only). It advertises to the
 * phone's scans as InterfaceCallbackRouter parses a reader (service 0xFD17, manufacturer data: connectable, its
 * designator). Asked to connect, it connects to the phone's GATT server (in BLE central mode the phone is the server,
 * GattStack, and the reader its client) and runs a session on the service of its project (project id addressing):
 * starts the session, selects the project's file, runs the challenge with the read-only key, reads the file and
 * disconnects; a phone without its project's service holds no file of it: the reader disconnects at once.
 * Each command is written (long ones as prepared writes) and its answer read in parts. It knows only what a reader of
 * the site knows: its project and the project's keys as the backend issued them to the site.
 */
public class DormakabaReaderStandIn implements GattStack.Client {
    public static final String ADDRESS = "00:11:22:33:44:66";
    private static final UUID WRITE = UUID.fromString("6B489E0E-97DE-4D4D-9C06-2505E7BC66BF");
    private static final UUID READ = UUID.fromString("B0F8EDAA-60EB-4EE8-A543-E235A0B6CC52");
    private static final byte[] INIT_V = "IDCONNECT INIT V".getBytes(StandardCharsets.US_ASCII);
    private final Set<ScanCallback> answered = Collections.newSetFromMap(new IdentityHashMap<>());
    private final long project;
    private final byte[] readOnlyKey;
    private GattStack server;
    private BluetoothDevice self;
    private int status;
    private byte[] response;
    private byte[] cmacKey;
    private byte[] encryptionKey;
    private byte[] chain;
    /** What the reader read from the phone's file (the door opened for it), or null. */
    public volatile String opened;

    /** A reader of this project with the project's read-only key. */
    public DormakabaReaderStandIn(long project, byte[] readOnlyKey) {
        this.project = project;
        this.readOnlyKey = readOnlyKey;
    }

    /** The reader's advertisement to each phone scan it has not answered yet (the start runs it each turn). */
    public void answerScans() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter.getBluetoothLeScanner() == null) return;
        GattStack.clients.put(ADDRESS, this);
        byte[] advertisement = {2, 1, 6, 3, 3, 0x17, (byte) 0xFD, 13, (byte) 0xFF, 0x34, 0x12, 0, 0, 1, 0, 1, 4, 0x44, 0x4B, 0x04, 0x12};
        for (ScanCallback scan : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            if (!answered.add(scan)) continue;
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                    new ScanResult(adapter.getRemoteDevice(ADDRESS), ScanRecord.parseFromBytes(advertisement), -50, System.nanoTime()));
        }
    }

    @Override
    public void connect(GattStack server, BluetoothDevice self) {
        this.server = server;
        this.self = self;
        AssaReaderStandIn.later(this::session);
    }

    @Override
    public void response(int status, byte[] value) {
        this.status = status;
        this.response = value;
    }

    private void session() {
        BluetoothGattServerCallback phone = server.getGattServerCallback();
        phone.onConnectionStateChange(self, 0, BluetoothProfile.STATE_CONNECTED);
        try {
            BluetoothGattService service = server.services().stream()
                    .filter(s -> s.getUuid().toString().equalsIgnoreCase(String.format("%08X-0001-1110-8000-E83935499F35", project)))
                    .findFirst().orElse(null);
            if (service == null) return; // the phone holds no file of the reader's project
            byte[] started = command(service, new byte[]{7, 0x01, 0, 4, 0x10, 0, 0, 0});
            byte[] selected = command(service, concat(new byte[]{17, 0x02}, ByteBuffer.allocate(16).putInt((int) project).array())); // the project's file
            if (started == null || selected == null) return;
            int size = ((selected[selected.length - 2] & 0xFF) << 8) | (selected[selected.length - 1] & 0xFF);
            byte[] challenge = command(service, new byte[]{2, (byte) 0xF0, 0}); // key 0: read-only
            if (challenge == null) return;
            byte[] phoneRandom = aes(Cipher.DECRYPT_MODE, readOnlyKey, null, Arrays.copyOfRange(challenge, 3, 19));
            byte[] readerRandom = new byte[16];
            new SecureRandom().nextBytes(readerRandom);
            byte[] verified = command(service, concat(new byte[]{33, (byte) 0xF1}, aes(Cipher.ENCRYPT_MODE, readOnlyKey, INIT_V, concat(readerRandom, phoneRandom))));
            if (verified == null || !Arrays.equals(Arrays.copyOfRange(verified, 3, 19), aes(Cipher.ENCRYPT_MODE, readOnlyKey, null, readerRandom))) return;
            byte[] master = new byte[16];
            for (int i = 0; i < 16; i++) master[i] = (byte) (readerRandom[i] ^ phoneRandom[i]);
            cmacKey = aes(Cipher.ENCRYPT_MODE, master, null, "INITVECTOR KEY4C".getBytes(StandardCharsets.US_ASCII));
            encryptionKey = aes(Cipher.ENCRYPT_MODE, master, null, "INITVECTOR KEY4E".getBytes(StandardCharsets.US_ASCII));
            chain = INIT_V;
            byte[] read = new byte[]{14, 0x07, 0, 0, 0, 0, (byte) ((size + 15) / 16 * 16)};
            byte[] data = command(service, concat(read, mac(read)));
            if (data == null) return;
            byte[] encrypted = Arrays.copyOfRange(data, 4, data.length - 8);
            byte[] plain = aes(Cipher.DECRYPT_MODE, encryptionKey, chain, encrypted);
            chain = Arrays.copyOfRange(encrypted, encrypted.length - 16, encrypted.length);
            if (!Arrays.equals(mac(Arrays.copyOf(data, data.length - 8)), Arrays.copyOfRange(data, data.length - 8, data.length))) return;
            opened = new String(plain, 0, size, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            System.out.println("[reader stand-in] " + (opened != null ? "opened for " + opened : "refused") + ", disconnects");
            phone.onConnectionStateChange(self, 0, BluetoothProfile.STATE_DISCONNECTED);
        }
    }

    /** Writes a command (more than 20 bytes: as prepared writes of 18, then executed) and reads its answer; null: refused. */
    private byte[] command(BluetoothGattService service, byte[] command) {
        BluetoothGattServerCallback phone = server.getGattServerCallback();
        BluetoothGattCharacteristic write = service.getCharacteristic(WRITE);
        boolean prepared = command.length > 20;
        int part = prepared ? 18 : command.length;
        for (int at = 0; at < command.length; at += part) {
            phone.onCharacteristicWriteRequest(self, 1, write, prepared, true, at, Arrays.copyOfRange(command, at, Math.min(command.length, at + part)));
            if (status != 0) return null;
        }
        if (prepared) phone.onExecuteWrite(self, 2, true);
        if (status != 0) return null;
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        do {
            phone.onCharacteristicReadRequest(self, 3, answer.size(), service.getCharacteristic(READ));
            if (status != 0) return null;
            answer.write(response, 0, response.length);
        } while (response.length == 22); // a shorter part is the last
        byte[] bytes = answer.toByteArray();
        return bytes.length > 2 && bytes[2] == 0 ? bytes : null; // byte 2: the phone's status
    }

    /** The session's MAC: AES-CMAC with the chaining value as its start; the chain goes on with the whole tag. */
    private byte[] mac(byte[] message) throws Exception {
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(cmacKey, "AES"));
        byte[] k1 = shift(aes.doFinal(new byte[16]));
        byte[] k2 = shift(k1);
        int blocks = Math.max(1, (message.length + 15) / 16);
        byte[] x = chain.clone();
        for (int b = 0; b < blocks; b++) {
            byte[] block = Arrays.copyOfRange(message, b * 16, b * 16 + 16);
            boolean last = b == blocks - 1;
            boolean whole = message.length % 16 == 0;
            if (last && !whole) block[message.length % 16] = (byte) 0x80;
            for (int i = 0; i < 16; i++) x[i] ^= block[i] ^ (last ? (whole ? k1 : k2)[i] : 0);
            x = aes.doFinal(x);
        }
        chain = x;
        return Arrays.copyOf(x, 8);
    }

    private static byte[] shift(byte[] key) {
        byte[] shifted = new byte[16];
        for (int i = 0; i < 16; i++) shifted[i] = (byte) ((key[i] << 1) | (i < 15 ? (key[i + 1] & 0xFF) >> 7 : 0));
        if ((key[0] & 0x80) != 0) shifted[15] ^= (byte) 0x87;
        return shifted;
    }

    private static byte[] aes(int mode, byte[] key, byte[] iv, byte[] data) throws Exception {
        Cipher aes = Cipher.getInstance(iv == null ? "AES/ECB/NoPadding" : "AES/CBC/NoPadding");
        if (iv == null) aes.init(mode, new SecretKeySpec(key, "AES"));
        else aes.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return aes.doFinal(data);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] joined = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, joined, a.length, b.length);
        return joined;
    }
}
