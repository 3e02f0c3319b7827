/*
 * Runs the MAC side of a secure messaging session. It derives an encryption key and a MAC key by
 * hashing the exchanged nonces and randoms, and builds a challenge from halves of the two randoms.
 * A MAC chain starts as that challenge, and its last eight bytes act as a big-endian counter.
 * Before each command or response MAC, the counter advances by a step chosen from the previous
 * message kind. Both commands and responses get a truncated CMAC over the chain followed by padded
 * data, and reset returns the chain and state to their starting values.
 */
package app.keystore;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.commands.KekProtected;
import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.HashAlgorithm;
import com.assaabloy.seos.access.crypto.KeyDerivationResult;
import com.assaabloy.seos.access.crypto.SessionEstablishmentResult;
import com.assaabloy.seos.access.crypto.SymmetricKey;
import com.assaabloy.seos.access.crypto.SymmetricKeyBc;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.internal.util.ArrayUtils;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.internal.util.HexUtils;
import com.assaabloy.seos.access.util.SeosException;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.paddings.BlockCipherPadding;
import org.bouncycastle.crypto.paddings.ISO7816d4Padding;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SecureMessaging extends SymmetricCipherBase implements SessionKeys {

    /**
     * Width of the counter held in the tail of macChain; it equals Long.BYTES, so the tail is read
     * and written as one long.
     */
    private static final int MAC_BLOCK_SIZE = 8;
    /**
     * Length of each key cut from the hash output: the encryption key is bytes 0 to 15 and the MAC
     * key is bytes 16 to 31.
     */
    private static final int KEY_BYTES = 16;

    private static final Logger LOG = LoggerFactory.getLogger(SecureMessaging.class);

    private final EncryptionAlgorithm algorithm;
    private final BlockCipherPadding padding = new ISO7816d4Padding();
    /**
     * Second key pair, which stays null unless both of its keys were given; while null,
     * protectWithKek does nothing.
     */
    private SymmetricKeyPair keyPair;

    /**
     * Starting value of the MAC chain, which reset goes back to.
     */
    private byte[] challenge;
    /**
     * Every MAC input begins with this chain, and updateMacCounter rewrites its final
     * MAC_BLOCK_SIZE bytes in place.
     */
    private byte[] macChain;

    /**
     * Kind of the last message MACed; transitionStep reads it to pick the counter step.
     */
    private State state = State.INITIALIZED;

    /**
     * Written ahead of the counter byte in every key derivation hash input.
     */
    private static final byte[] KDF_PREFIX = HexUtils.toBytes("000000");


    public SecureMessaging(
            EncryptionAlgorithm algorithm,
            SymmetricKey encryptionKey, SymmetricKey macKey,
            SymmetricKey pairEncryptionKey, SymmetricKey pairMacKey,
            byte[] challenge
    ) {

        // The base cipher gets an all-zero IV one block long.
        super(encryptionKey, macKey, true, new byte[algorithm.blockSize()]);
        this.algorithm = algorithm;
        this.challenge = ArrayUtils.copy(challenge);
        this.macChain = ArrayUtils.copy(challenge);

        // A single pair key on its own is dropped; the pair needs both.
        if (pairEncryptionKey != null && pairMacKey != null) {
            this.keyPair = new SymmetricKeyPair(pairEncryptionKey, pairMacKey);
        }
    }

    private SecureMessaging(EncryptionAlgorithm algorithm, SymmetricKey encryptionKey,
                            SymmetricKey macKey, byte[] challenge) {
        this(algorithm, encryptionKey, macKey, null, null, challenge);
    }

    public static SecureMessaging create(EncryptionAlgorithm algorithm, HashAlgorithm hashAlgorithm,
                                         AuthRandoms random) {
        KeyDerivationResult keys = deriveKeys(algorithm, hashAlgorithm, random);
        // interleaveHalves writes its second argument first, so the challenge is half a block of
        // the ICC random followed by half a block of the IFD random.
        byte[] challenge = interleaveHalves(random.getIfdRandom(), random.getIccRandom(), algorithm.blockSize());
        return new SecureMessaging(algorithm, keys.encryptionKey(), keys.macKey(), challenge);
    }

    /**
     * Big-endian, the ByteBuffer default, so 5 becomes 00 00 00 00 00 00 00 05.
     */
    public static byte[] longToBytes(long x) {
        ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
        buffer.putLong(x);
        return buffer.array();
    }

    /**
     * Reads only the first eight bytes; fewer than eight makes getLong throw
     * BufferUnderflowException.
     */
    public static long bytesToLong(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        return buffer.getLong();
    }



    /**
     * Returns a new digest on every call because a digest keeps state between update and doFinal;
     * other algorithms throw.
     */
    public static Digest createDigest(HashAlgorithm hashAlgorithm) {
        switch (hashAlgorithm) {
            case SHA_1:
                return new SHA1Digest();

            case SHA_256:
                return new SHA256Digest();

            default:
                throw new SeosException("Hash algorithm not supported: " + hashAlgorithm);
        }
    }

    private boolean hasKeyPair() {
        return keyPair != null;
    }

    @Override
    public SessionEstablishmentResult getEstablishmentResult() {
        // Without a pair, both pair keys are passed as null.
        SymmetricKey encryptionKey = keyPair != null ? keyPair.encryptionKey() : null;
        SymmetricKey macKey = keyPair != null ? keyPair.macKey() : null;
        return new SessionEstablishmentResult(
                algorithm,
                new KeyDerivationResult(getEncryptionKey(), getMacKey(), encryptionKey, macKey),
                challenge
        );
    }

    // Step by which the MAC counter advances before a message of the given kind.
    public int transitionStep(State desired) {
        // INITIALIZED is only a start state, so asking for it throws.
        if (desired == State.INITIALIZED) {
            throw new IllegalArgumentException("Can't go to INITIALIZED state");
        }

        // From the start, a response steps 2 and a command steps 1. Afterwards, repeating the last
        // kind steps 2 and switching kinds steps 1. So a command and then a response from the
        // start step +1 and +1, while two commands in a row step +1 and +2.
        if (state == State.INITIALIZED) {
            if (desired == State.RESPONSE) {
                return 2;
            }

            else {
                return 1;
            }
        }

        else {
            if (state == desired) {
                return 2;
            }

            else {
                return 1;
            }
        }
    }


    @Override
    public void verifyStatusWord(ProtectedApdu handler, StatusWord plainStatusWord) {
        // Recomputing the MAC through encryptResponse also steps the counter and sets the state to
        // RESPONSE, so every call advances the chain.
        byte[] mac = handler.getRecord(ProtectedApdu.DataField.MAC).getData();

        byte[] header = handler.getEncoded();
        byte[] computedMac = encryptResponse(header);
        CryptoUtils.verifyMac(computedMac, mac);

        KeyRecord statusWordRecord = handler.getRecord(ProtectedApdu.DataField.STATUS_WORD);
        StatusWord statusWord = statusWordRecord != null ? StatusWord.parse(statusWordRecord.getData()) : null;

        // Runs after the MAC check; a missing status word record, or one that differs from the
        // plain status word, throws.
        if (statusWord == null || !statusWord.equals(plainStatusWord)) {
            throw new SeosException("Secured status word does not match plain SW"
                    + ", secured: " + (statusWord != null ? statusWord.toHexString() : "null")
                    + ", plain: " + plainStatusWord.toHexString());
        }
    }

    /**
     * Joins blockSize/2 bytes of b and then blockSize/2 bytes of a. Arrays.copyOf zero-fills a
     * shorter input, so block size 16 always yields 16 bytes.
     */
    public static byte[] interleaveHalves(byte[] a, byte[] b, int blockSize) {
        return new FluentOutputStream()
                .write(Arrays.copyOf(b, blockSize / 2))
                .write(Arrays.copyOf(a, blockSize / 2))
                .toByteArray();
    }

    @Override
    public byte[] encryptResponse(byte[] plainTextResponse) {
        // The counter steps before the input is built, so the MAC covers the new counter value.
        int macUpdate = transitionStep(State.RESPONSE);
        updateMacCounter(macUpdate);
        state = State.RESPONSE;

        // The result is a truncated MAC over the chain and the padded response, not a ciphertext.
        byte[] currentIv = new FluentOutputStream()
                .write(macChain)
                .write(padData(plainTextResponse))
                .toByteArray()
                ;

        byte[] macBytes = computeCmac(currentIv);
        return CryptoUtils.truncateMac(macBytes);
    }

    /**
     * Adds ISO/IEC 7816-4 padding, which is 0x80 followed by zeros. Input that already fills whole
     * blocks, empty input included, gets a full extra block. With block size 16, 5 bytes gain 11
     * padding bytes and 16 bytes gain 16.
     */
    private byte[] padData(byte[] data) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        os.write(data, 0, data.length);

        int bs = algorithm.blockSize();
        if (data.length % bs != 0) {
            bs  = bs - (data.length % bs);
        }

        byte[] padding = new byte[bs];
        this.padding.addPadding(padding, 0);
        os.write(padding, 0, bs);

        return os.toByteArray();
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    @Override
    public void reset() {
        // Going back to INITIALIZED makes the next step follow the start rules again.
        this.macChain = ArrayUtils.copy(challenge);
        this.state = State.INITIALIZED;
    }


    public enum State {
        INITIALIZED, COMMAND, RESPONSE;

        /**
         * Enum.valueOf throws IllegalArgumentException for an unknown name and
         * NullPointerException for null.
         */
        public static State fromName(String name) {
            return Enum.valueOf(State.class, name);
        }
    }

    public static KeyDerivationResult deriveKeys(
            EncryptionAlgorithm keyAlgorithm,
            HashAlgorithm hashAlgorithm,
            AuthRandoms random
    ) {

        FluentOutputStream buffer = new FluentOutputStream();

        byte counter = 1;
        // Hashes round after round, with the counter byte starting at 1, until at least twice
        // keySize() bytes are collected. For keySize 16, SHA-256 gives 32 bytes in one round,
        // while SHA-1 needs two rounds for 40 bytes.
        while (buffer.size() < keyAlgorithm.keySize() * 2) {
            // Each input holds the prefix, the counter, keySize/2 bytes of each nonce (IFD first),
            // the algorithm id twice, then the ICC random and the IFD random.
            byte[] input = new FluentOutputStream()
                    .write(KDF_PREFIX)
                    .write(counter)

                    .write(Arrays.copyOf(random.getIfdNonce(), keyAlgorithm.keySize() / 2))
                    .write(Arrays.copyOf(random.getIccNonce(), keyAlgorithm.keySize() / 2))
                    .write(keyAlgorithm.algorithmId())
                    .write(keyAlgorithm.algorithmId())

                    .write(random.getIccRandom())
                    .write(random.getIfdRandom())
                    .toByteArray();

            Digest digest = createDigest(hashAlgorithm);
            digest.update(input, 0, input.length);

            byte[] out = new byte[digest.getDigestSize()];
            digest.doFinal(out, 0);

            buffer.write(out);
            ++counter;
        }

        byte[] keys = buffer.toByteArray();
        byte[] encKey = Arrays.copyOfRange(keys, 0, KEY_BYTES);
        byte[] macKey = Arrays.copyOfRange(keys, KEY_BYTES, 2 * KEY_BYTES);

        SymmetricKeyBc encryptionKey = new SymmetricKeyBc(keyAlgorithm, encKey);
        SymmetricKeyBc macKeyObj = new SymmetricKeyBc(keyAlgorithm, macKey);

        return new KeyDerivationResult(encryptionKey, macKeyObj);
    }


    @Override
    public byte[] encryptCommand(byte[] header, byte[] data) {
        // Header and data are padded separately, so each one starts on a block boundary inside the
        // MAC input.
        int macUpdate = transitionStep(State.COMMAND);
        updateMacCounter(macUpdate);
        state = State.COMMAND;

        byte[] dataToMac = new FluentOutputStream()
                .write(macChain)
                .write(padData(header))
                .write(padData(data))
                .toByteArray()
                ;

        byte[] mac = computeCmac(dataToMac);

        byte[] truncatedMac = CryptoUtils.truncateMac(mac);

        return truncatedMac;
    }

    @Override
    public ProtectedApdu wrapCommand(ApduCommand apduCommand, byte[] data,
                                          Byte aByte) {
        // The data goes through the inherited cipher into a cryptogram record, while the
        // expected-length record is built from its type alone.
        KeyRecord ciphertext = KeyRecord.withData(ProtectedApdu.DataField.CRYPTOGRAM,
                encrypt(data));
        KeyRecord expectedLen = KeyRecord.ofType(
                ProtectedApdu.DataField.LENGTH_EXPECTED);

        byte[] data2mac = new FluentOutputStream()
                .write(ciphertext.encode())
                .write(expectedLen.encode())
                .toByteArray();
        // The MAC covers the header and the encoded records, and computing it steps the counter
        // and sets the state to COMMAND.
        byte[] mac = encryptCommand(apduCommand.getHeader(), data2mac);
        KeyRecord macRecord = new KeyRecord(ProtectedApdu.DataField.MAC, mac);

        return new ProtectedApdu(ciphertext, expectedLen, macRecord);
    }

    public void updateMacCounter(int step) {
        // With a 16-byte chain the counter is bytes 8 to 15, so a tail ending 05 with step 2 ends
        // 07. A chain shorter than eight bytes makes copyOfRange throw, and an overflowing counter
        // wraps as a long.
        int currentCounterOffset = macChain.length - MAC_BLOCK_SIZE;
        byte[] counter = Arrays.copyOfRange(macChain, currentCounterOffset, macChain.length);

        long counterAsLong = bytesToLong(counter);

        byte[] incrementedCounter = longToBytes(counterAsLong + step);
        System.arraycopy(incrementedCounter, 0, macChain, currentCounterOffset, incrementedCounter.length);

    }

    @Override
    public void setKeyPair(SymmetricKeyPair keyPair) {
        // A null argument is ignored and leaves any current pair in place.
        if (keyPair != null) {
            this.keyPair = keyPair;
        }
    }

    public byte[] getMacChain() {
        return ArrayUtils.copy(macChain);
    }

    public void setMacChain(byte[] macChain) {
        this.macChain = ArrayUtils.copy(macChain);
    }

    @Override
    public void protectWithKek(KekProtected kekProtected) {
        // With no pair, KEK protection is skipped without any error.
        if (hasKeyPair()) {
            kekProtected.protect(keyPair);
        }
    }
}
