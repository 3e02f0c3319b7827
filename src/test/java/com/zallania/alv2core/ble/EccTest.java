package com.zallania.alv2core.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;

import com.uecc.UEccUtility;

import org.bouncycastle.asn1.sec.SECNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

/** ECDH key exchange and serial-key signature check on secp160r1 keys made by Bouncy Castle (the lock's side). */
@RunWith(RobolectricTestRunner.class)
public class EccTest {
    private static final X9ECParameters CURVE = SECNamedCurves.getByName("secp160r1");
    private final SecureRandom random = new SecureRandom();

    private BigInteger privateKey() {
        return new BigInteger(160, random).mod(CURVE.getN().subtract(BigInteger.ONE)).add(BigInteger.ONE);
    }

    private static byte[] raw(ECPoint p) {
        p = p.normalize();
        return concat(BigIntegers.asUnsignedByteArray(20, p.getAffineXCoord().toBigInteger()),
                BigIntegers.asUnsignedByteArray(20, p.getAffineYCoord().toBigInteger()));
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    @Test
    public void keyExchangeAgreesWithTheLock() {
        SppBleService spp = Robolectric.buildService(SppBleService.class).create().get();
        spp.advData = new AdvertisingData();
        spp.gatt = ShadowBluetoothGatt.newInstance(ShadowBluetoothDevice.newInstance("00:11:22:33:44:01"));
        spp.chRx = new BluetoothGattCharacteristic(SppBleService.MIWA_SPP_RX,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        spp.setSppStatus(SppStatus.IDLE);

        assertTrue(spp.sendKeyExReq());
        byte[] phonePublic = Arrays.copyOfRange(spp.sendBuffer, 1, 41);
        ECPoint phone = CURVE.getCurve().createPoint(new BigInteger(1, Arrays.copyOf(phonePublic, 20)),
                new BigInteger(1, Arrays.copyOfRange(phonePublic, 20, 40)));
        assertTrue(phone.isValid());

        BigInteger lock = privateKey();
        byte[] secret = BigIntegers.asUnsignedByteArray(20, phone.multiply(lock).normalize().getAffineXCoord().toBigInteger());
        byte[] answer = concat(new byte[]{2}, raw(CURVE.getG().multiply(lock)));
        assertTrue(spp.onKeyExAns(answer, answer.length));
        assertTrue(spp.encEnable);
        assertArrayEquals(Arrays.copyOf(secret, 16), spp.encKey);

        answer[40] ^= 1;   // the lock's key is no longer on the curve
        assertFalse(spp.onKeyExAns(answer, answer.length));
        assertFalse(spp.encEnable);
    }

    @Test
    public void serialKeyNotSignedByTheVendorIsRefused() throws Exception {
        BigInteger d = privateKey();
        byte[] data = new byte[16];
        random.nextBytes(data);
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(data);
        ECDSASigner signer = new ECDSASigner();
        signer.init(true, new ECPrivateKeyParameters(d,
                new ECDomainParameters(CURVE.getCurve(), CURVE.getG(), CURVE.getN(), CURVE.getH())));
        BigInteger[] rs = signer.generateSignature(hash);
        byte[] sign = concat(BigIntegers.asUnsignedByteArray(20, rs[0]), BigIntegers.asUnsignedByteArray(20, rs[1]));

        UEccUtility ecc = new UEccUtility();
        assertTrue(ecc.verify(raw(CURVE.getG().multiply(d)), hash, sign));
        assertFalse(ecc.verify(raw(CURVE.getG().multiply(privateKey())), hash, sign));

        // the SDK's serial key check, in force: the same signature does not pass under the vendor's key
        Application app = RuntimeEnvironment.getApplication();
        String serial = Utility.byteToHex(data) + Utility.byteToHex(sign);
        for (String s : new String[]{serial, serial.substring(2)}) {
            try {
                new Alv2ServiceStart(app, s);
                fail("accepted " + s);
            } catch (IllegalArgumentException expected) {
            }
        }

        // and the service, started with it while everything else is ready for a scan, stops without scanning
        Alv2AuthTest.bluetoothReady(app);
        Intent auth = new Intent(app, Alv2Service.class).setAction("action_auth")
                .putExtra("ext_key_id", Alv2AuthTest.storeKey(app, 101)).putExtra("ext_serial", serial);
        Alv2Service service = Robolectric.buildService(Alv2Service.class, auth).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(SppStatus.DISC, service.getSppStatus());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }
}
