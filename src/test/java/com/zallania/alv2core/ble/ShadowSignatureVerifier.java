package com.zallania.alv2core.ble;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The serial key is signed with the vendor's private key, which this project does not hold:
 * under this shadow the one serial below stands for a vendor-issued one. EccTest checks the real
 * SignatureVerifier refusing other serials.
 */
@Implements(SignatureVerifier.class)
public class ShadowSignatureVerifier {
    static final String SERIAL = "0123456789ABCDEF0123456789ABCDEF"
            + "00112233445566778899AABBCCDDEEFF00112233445566778899AABBCCDDEEFF0011223344556677";

    @Implementation
    protected static boolean verifySignature(String param) {
        return SERIAL.equals(param);
    }
}
