package com.seltetor.managers.DigitalKeys.Onity;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import com.brivono.fs.trframework.NextGenCredential;
import com.brivono.fs.trframework.NextGenProtocol;
import com.google.protobuf.ByteString;
import com.seltetor.managers.DigitalKeys.AssaAbloy.AssaReaderStandIn;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HexFormat;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The lock stand-in: an Onity lock (a broker) is a device, so only its BLE part, answering through the BluetoothGatt
 * shadow the lock stand-ins share (AssaReaderStandIn hands it the connections to its address). It advertises the
 * service data FEA7 as BrokerPeripheral reads it (full beacon, new broker, ECC; its serial; system code 1A2B) to the
 * phone's scans, offers the service FEA7 with the notify and the write characteristic, and speaks the ECC mode: the
 * Connect is answered with its nonce, its public key and the environment key's signature of it (counter 0 under the
 * all-ones key), then frames go under the ECDH session key; the authorization commands are accepted when the key's
 * authorization is signed by the environment, names this lock and is in force, and the phone's code opens with the PIN
 * key the key's configuration carries (encrypted with the environment's credential secret); the open command then
 * opens the door, else the lock drops the connection. It knows its serial, the environment's signing key and what
 * the phone sends.
 */
public class OnityLockStandIn implements AssaReaderStandIn.Device {
    private static final UUID SERVICE = UUID.fromString("0000FEA7-0000-1000-8000-00805F9B34FB");
    private static final UUID NOTIFY = UUID.fromString("30E3A361-87BE-46DB-B76B-FDD4925200EB");
    private static final UUID WRITE = UUID.fromString("7C9772E1-B768-4154-A6FC-5D39EF87156D");
    private static final byte[] KEY_MASK = HexFormat.of().parseHex("52A05CEC7EE64568B2BB3B58303AE7E869D2089825BB426FA47FA83251B48711");
    private static final byte[] MAC_MASK = HexFormat.of().parseHex("D63EA69A3721409980EE5ACD5D564F8907A18175C19A4F3797DBD8D2EECF2BC5");

    private final String address;
    private final long serial;
    private final KeyPair environment;
    private final KeyPair comm;
    private final byte[] signature;
    private final Set<ScanCallback> answered = Collections.newSetFromMap(new IdentityHashMap<>());
    private BluetoothGattCharacteristic notify;
    private byte[] sessionKey;
    private byte[] sessionNonce;
    private int sequence;
    private boolean authorized;
    /** How often the door was opened. */
    public int opened;

    /** A lock of this serial, provisioned in the environment of that signing key, near the phone at this address. */
    public OnityLockStandIn(String address, long serial, KeyPair environment) throws Exception {
        this.address = address;
        this.serial = serial;
        this.environment = environment;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        comm = generator.generateKeyPair();
        signature = sign(raw(comm.getPublic()));
        AssaReaderStandIn.devices.put(address, this);
    }

    /** The lock's advertisement to each phone scan it has not answered yet. */
    public void answerScans() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter.getBluetoothLeScanner() == null) return;
        byte[] advertisement = {2, 0x01, 0x06, 16, 0x16, (byte) 0xA7, (byte) 0xFE, 0x07, 0x00,
                (byte) (serial >> 24), (byte) (serial >> 16), (byte) (serial >> 8), (byte) serial, 0x43, 0x60, 0x00, 0x00, 0x00, 0x1A, 0x2B};
        for (ScanCallback scan : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            if (answered.add(scan)) scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                    new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(advertisement), -50, 0));
        }
    }

    @Override
    public void attach(AssaReaderStandIn gatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        gatt.addDiscoverableService(service);
        sessionKey = filled(32);
        sessionNonce = filled(16);
        sequence = 0;
        authorized = false;
        gatt.connectLater();
    }

    @Override
    public boolean writeDescriptor(AssaReaderStandIn gatt, BluetoothGattDescriptor descriptor, byte[] value) {
        AssaReaderStandIn.later(() -> gatt.getGattCallback().onDescriptorWrite(gatt.realGatt(), descriptor, BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    @Override
    public boolean readCharacteristic(AssaReaderStandIn gatt, BluetoothGattCharacteristic c) {
        return false;
    }

    @Override
    public boolean writeCharacteristic(AssaReaderStandIn gatt, BluetoothGattCharacteristic c, byte[] frame) {
        AssaReaderStandIn.later(() -> {
            gatt.getGattCallback().onCharacteristicWrite(gatt.realGatt(), c, BluetoothGatt.GATT_SUCCESS);
            try {
                byte[] reply = answer(unpack(frame));
                if (reply == null) {
                    gatt.realGatt().disconnect();
                    return;
                }
                notify.setValue(pack(reply));
                gatt.getGattCallback().onCharacteristicChanged(gatt.realGatt(), notify);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        return true;
    }

    /** The lock's answer to a command (type byte, then its message), or null: it drops the connection. */
    private byte[] answer(byte[] command) throws Exception {
        byte[] body = Arrays.copyOfRange(command, 1, command.length);
        switch (command[0] & 0xFF) {
            case 0x80: {
                NextGenProtocol.ConnectCommandInEccMode connect = NextGenProtocol.ConnectCommandInEccMode.parseFrom(body);
                byte[] phoneNonce = connect.getPhoneOrBaseRandomNonce().toByteArray();
                byte[] nonce = new byte[32];
                new SecureRandom().nextBytes(nonce);
                KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
                agreement.init(comm.getPrivate());
                agreement.doPhase(publicKey(connect.getCommPhoneOrBasePublicKey().toByteArray()), true);
                byte[] reply = reply(0x81, NextGenProtocol.ConnectResponseInEccMode.newBuilder().setSerialNumber(serial).setSystemCode(0x1A2B)
                        .setSessionTime(dateTime(System.currentTimeMillis())).setDeviceRandomNonce(ByteString.copyFrom(nonce))
                        .setDeviceCommPublicKey(ByteString.copyFrom(raw(comm.getPublic()))).setDeviceCommPublicKeySignature(ByteString.copyFrom(signature))
                        .setCredentialSecretKeyVersionNumber(1).build().toByteArray());
                // the session's own frames: the key from the shared secret and both nonces, the IV seed from both nonces
                sessionKey = sha256(sha256(agreement.generateSecret()), phoneNonce, nonce);
                sessionNonce = xor(Arrays.copyOf(phoneNonce, 16), Arrays.copyOf(nonce, 16));
                return reply;
            }
            case 0x84: {
                NextGenProtocol.AuthorizeWithDeviceModuleCodeCommandInEccMode authorize = NextGenProtocol.AuthorizeWithDeviceModuleCodeCommandInEccMode.parseFrom(body);
                authorized = accepts(authorize.getIdentity(), authorize.getConfiguration(), authorize.getAuthorization(),
                        authorize.getEncryptedDeviceCodeByKUserDeviceSecretKeyMethodECB().toByteArray());
                return reply(0x85, NextGenProtocol.AuthorizeWithDeviceModuleCodeResponseInEccMode.newBuilder().setResult(authorized ? 0 : 0x9025).build().toByteArray());
            }
            case 0x82: {
                NextGenProtocol.AuthorizeWithUserPinCodeCommandInEccMode authorize = NextGenProtocol.AuthorizeWithUserPinCodeCommandInEccMode.parseFrom(body);
                authorized &= accepts(authorize.getIdentity(), authorize.getConfiguration(), authorize.getAuthorization(),
                        authorize.getEncryptedPINByKUserDeviceSecretKeyMethodECB().toByteArray());
                return reply(0x83, NextGenProtocol.AuthorizeWithUserPinCodeResponseInEccMode.newBuilder().setResult(authorized ? 0 : 0x9025).build().toByteArray());
            }
            case 0x02: // open
                if (!authorized) return null;
                opened++;
                return new byte[]{0x02};
            default:
                return null;
        }
    }

    /** The key's credentials hold for this lock: signed by the environment, for this lock, in force, and the code opens with its PIN key. */
    private boolean accepts(NextGenCredential.KeyIdentityCredential identity, NextGenCredential.KeyConfigurationCredential configuration,
                            NextGenCredential.KeyAuthorizationCredentialWithSignature authorization, byte[] code) throws Exception {
        Signature verifier = Signature.getInstance("SHA256withECDSAinP1363Format");
        verifier.initVerify(environment.getPublic());
        verifier.update(authorization.getCredential().toByteArray());
        NextGenCredential.KeyAuthorizationCredential credential = authorization.getCredential();
        long now = System.currentTimeMillis();
        byte[] pinKey = aes(Cipher.DECRYPT_MODE, sha256(unsigned32(((ECPrivateKey) environment.getPrivate()).getS())), configuration.getEncryptedKUserDeviceSecretKeyByKCredentialSecretKeyMethodECB().toByteArray());
        byte[] opened = aes(Cipher.ENCRYPT_MODE, pinKey, code); // the phone's code block: the key's serial, then the code
        return verifier.verify(authorization.getSignature().toByteArray())
                && credential.getAuthType() == NextGenCredential.AuthorizationType.Device
                && new BigInteger(1, credential.getDeviceSystemCodeOrSerialNumber().toByteArray()).longValue() == serial
                && millis(credential.getExpirationStartTime()) <= now && now < millis(credential.getExpirationEndTime())
                && Arrays.equals(Arrays.copyOf(opened, 4), Arrays.copyOfRange(identity.getSerialNumber().toByteArray(), 0, 4));
    }

    private static byte[] reply(int type, byte[] message) {
        return ByteBuffer.allocate(1 + message.length).put((byte) type).put(message).array();
    }

    //------------------------------------------------------------------ frames: counter, AES-CFB body, MAC

    private byte[] pack(byte[] data) throws Exception {
        int counter = sequence++;
        byte[] key = counter == 0 ? filled(32) : sessionKey;
        byte[] nonce = counter == 0 ? filled(16) : withCounter(sessionNonce, counter);
        byte[] body = cipher("AES/CFB/NoPadding", Cipher.ENCRYPT_MODE, xor(key, KEY_MASK), nonce, data);
        byte[] message = ByteBuffer.allocate(2 + body.length).putShort((short) counter).put(body).array();
        return ByteBuffer.allocate(message.length + 2).put(message).put(mac(key, message)).array();
    }

    private byte[] unpack(byte[] frame) throws Exception {
        int counter = ((frame[0] & 0xFF) << 8) | (frame[1] & 0xFF);
        byte[] key = counter == 0 ? filled(32) : sessionKey;
        byte[] nonce = counter == 0 ? filled(16) : withCounter(sessionNonce, counter);
        byte[] message = Arrays.copyOf(frame, frame.length - 2);
        if (!Arrays.equals(mac(key, message), Arrays.copyOfRange(frame, frame.length - 2, frame.length))) throw new IllegalStateException("bad MAC");
        return cipher("AES/CFB/NoPadding", Cipher.DECRYPT_MODE, xor(key, KEY_MASK), nonce, Arrays.copyOfRange(frame, 2, frame.length - 2));
    }

    /** The frame's MAC: the first two bytes of the MAC key's AES block of the message's first 16 bytes. */
    private static byte[] mac(byte[] key, byte[] message) throws Exception {
        return Arrays.copyOf(aes(Cipher.ENCRYPT_MODE, xor(key, MAC_MASK), Arrays.copyOf(message, 16)), 2);
    }

    private static byte[] withCounter(byte[] seed, int counter) {
        byte[] nonce = seed.clone();
        nonce[14] ^= (byte) (counter >> 8);
        nonce[15] ^= (byte) counter;
        return nonce;
    }

    //------------------------------------------------------------------ crypto

    private byte[] sign(byte[] data) throws Exception {
        Signature signer = Signature.getInstance("SHA256withECDSAinP1363Format");
        signer.initSign(environment.getPrivate());
        signer.update(data);
        return signer.sign();
    }

    private static byte[] cipher(String transformation, int mode, byte[] key, byte[] iv, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    private static byte[] aes(int mode, byte[] key, byte[] block) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(block);
    }

    private static byte[] sha256(byte[]... parts) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        for (byte[] part : parts) digest.update(part);
        return digest.digest();
    }

    private static byte[] xor(byte[] a, byte[] b) {
        byte[] out = new byte[a.length];
        for (int i = 0; i < a.length; i++) out[i] = (byte) (a[i] ^ b[i % b.length]);
        return out;
    }

    private static byte[] filled(int length) {
        byte[] out = new byte[length];
        Arrays.fill(out, (byte) 0xFF);
        return out;
    }

    private static byte[] raw(PublicKey key) {
        ECPoint w = ((ECPublicKey) key).getW();
        return ByteBuffer.allocate(64).put(unsigned32(w.getAffineX())).put(unsigned32(w.getAffineY())).array();
    }

    private PublicKey publicKey(byte[] raw) throws Exception {
        ECPoint point = new ECPoint(new BigInteger(1, Arrays.copyOf(raw, 32)), new BigInteger(1, Arrays.copyOfRange(raw, 32, 64)));
        return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(point, ((ECPublicKey) comm.getPublic()).getParams()));
    }

    private static byte[] unsigned32(BigInteger value) {
        byte[] bytes = value.toByteArray();
        byte[] out = new byte[32];
        int n = Math.min(bytes.length, 32);
        System.arraycopy(bytes, bytes.length - n, out, 32 - n, n);
        return out;
    }

    private static NextGenCredential.DeviceDateTime dateTime(long millis) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTimeInMillis(millis);
        return NextGenCredential.DeviceDateTime.newBuilder().setYear(cal.get(Calendar.YEAR)).setMonth(cal.get(Calendar.MONTH) + 1)
                .setDay(cal.get(Calendar.DAY_OF_MONTH)).setHour(cal.get(Calendar.HOUR_OF_DAY)).setMinute(cal.get(Calendar.MINUTE))
                .setSecond(cal.get(Calendar.SECOND)).build();
    }

    private static long millis(NextGenCredential.DeviceDateTime time) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.clear();
        cal.set(time.getYear(), time.getMonth() - 1, time.getDay(), time.getHour(), time.getMinute(), time.getSecond());
        return cal.getTimeInMillis();
    }
}
