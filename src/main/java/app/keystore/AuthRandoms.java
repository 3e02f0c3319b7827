/*
 * Holds the four byte arrays from an authentication exchange: the IFD and ICC randoms and the IFD
 * and ICC nonces. The constructor rejects any null or empty array, and each array is copied both
 * when stored and when returned, so neither the caller's array nor a returned array can change the
 * stored values.
 */
package app.keystore;

import com.assaabloy.seos.access.util.SeosException;

import java.util.Arrays;

public class AuthRandoms {

    private final byte[] iccRandom;
    private final byte[] ifdRandom;
    private final byte[] iccNonce;
    private final byte[] ifdNonce;


    /**
     * Arguments come in the order IFD random, ICC random, IFD nonce, ICC nonce. All four are
     * checked before any is copied, so a null or empty argument throws SeosException and no object
     * is built.
     */
    public AuthRandoms(byte[] randomIfd, byte[] randomIcc, byte[] ifdNonce, byte[] iccNonce) {
        requireNonEmpty("randomIfd", randomIfd);
        requireNonEmpty("randomIcc", randomIcc);
        requireNonEmpty("", ifdNonce);
        requireNonEmpty("", iccNonce);

        this.ifdRandom = Arrays.copyOf(randomIfd, randomIfd.length);
        this.iccRandom = Arrays.copyOf(randomIcc, randomIcc.length);
        this.ifdNonce = Arrays.copyOf(ifdNonce, ifdNonce.length);
        this.iccNonce = Arrays.copyOf(iccNonce, iccNonce.length);
    }

    private static void requireNonEmpty(String question, byte[] answer) {
        if (answer == null || answer.length == 0) {
            throw new SeosException(question + " generated during authentication is empty");
        }
    }

    public byte[] getIccNonce() {
        return Arrays.copyOf(iccNonce, iccNonce.length);
    }

    public byte[] getIccRandom() {
        return Arrays.copyOf(iccRandom, iccRandom.length);
    }

    public byte[] getIfdRandom() {
        return Arrays.copyOf(ifdRandom, ifdRandom.length);
    }

    public byte[] getIfdNonce() {
        return Arrays.copyOf(ifdNonce, ifdNonce.length);
    }


}
