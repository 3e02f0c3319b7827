/*
 * Verifies a signed hex string against a built-in public key with UEccUtility. It returns false
 * for null, wrong-length or malformed input, because every exception is swallowed.
 */
package com.zallania.alv2core.ble;

import com.uecc.UEccUtility;

import java.security.MessageDigest;

/*
 * Signature Verifier
 */

class SignatureVerifier {
    private static UEccUtility eccUtil = new UEccUtility();

    public static boolean verifySignature(String param) {
        try {
            // The 112 characters split into 32 hex characters of data (16 bytes) and 80 of
            // signature (40 bytes).
            if (param != null && param.length() == 112) {
                // 公開鍵の設定
                String publicKey = "B13A18B99D6464E246638024CC7C023E53B47A06B02F855D21803B435CDF1CFEF9FF1D43DF1608BC";
                byte[] pubkey = Utility.hexToByte(publicKey);
                // Signatureの設定
                String publicSignature = param.substring(32, 112);
                byte[] sign = Utility.hexToByte(publicSignature);
                // verifyデータの設定
                String verifyKey = param.substring(0, 32);
                byte[] verifyData = Utility.hexToByte(verifyKey);
                // Only the SHA-256 digest of the 16 data bytes is passed to verify, not the bytes
                // themselves.
                byte[] verifyHash = MessageDigest.getInstance("SHA256").digest(verifyData);
                return eccUtil.verify(pubkey, verifyHash, sign);
            }
        } catch (Exception e) {
        }
        return false;
    }

}
