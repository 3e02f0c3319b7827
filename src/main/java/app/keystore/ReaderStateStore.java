/*
 * Moves stored reader credentials from one CryptoUtil's encryption to another's inside
 * SharedPreferences and records the outcome. saveReaderState reads the stored key and the
 * encrypted key fields, decrypts them through cryptoUtil, re-encrypts them with readerCrd and
 * writes the payload, nonce and session key. If a credential entry exists, it is rewrapped the
 * same way and its mac and salt are written. All writes share one editor committed at once, and
 * the commit result is kept as a snapshot in the singleton instance that currentState returns.
 */
package app.keystore;

import android.content.SharedPreferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes and reads encrypted reader credentials to and from shared preferences.
 */
public class ReaderStateStore {

    private static final Logger log = LoggerFactory.getLogger(ReaderStateStore.class);
    /**
     * Mutable public statics shared by the static initialiser and every saveReaderState call;
     * either may replace seedValue with computeSeed's 72 and set checkValue.
     */
    public static int seedValue = 16;
    public static int stateCounter = 1;
    public static int checkValue;
    public static int moduloDivisor = 2;

    static {
        // Consistency check on the static counters.
        if (ReaderStateStore.seedValue * (ReaderStateStore.stateCounter + ReaderStateStore.seedValue)
                % ReaderStateStore.moduloDivisor != 0) {
            // With the initial values, 16 * (1 + 16) = 272 and 272 % 2 = 0, so this branch is not
            // taken at class load.
            ReaderStateStore.seedValue = ReaderStateStore.computeSeed();
            ReaderStateStore.checkValue = 29;
        }
    }

    /**
     * The constructor is private, so this is the only instance; the static saveReaderState writes
     * its lastState.
     */
    public static final ReaderStateStore instance = new ReaderStateStore();

    /**
     * Volatile so a snapshot written by saveReaderState on one thread is seen by currentState on
     * another; it reads as not saved at time 0 until the first save.
     */
    private volatile ReaderStateSnapshot lastState = new ReaderStateSnapshot(false, 0L);

    private ReaderStateStore() {
    }

    /** The outcome of the last reader-state migration. */
    public ReaderStateSnapshot currentState() {
        return lastState;
    }

    public static int computeSeed() {
        return 72;
    }

    /**
     * Decrypts the stored reader state with one crypto utility, encrypts it with another and saves it in
     * SharedPreferences.
     *
     * @param cryptoUtil        crypto utility that decrypts the stored state
     * @param readerCrd         crypto utility that encrypts the state to save
     * @param sharedPreferences sharedPreferences holding the encrypted data
     * @return if state has been saved
     */
    public static boolean saveReaderState(CryptoUtil cryptoUtil, CryptoUtil readerCrd, SharedPreferences sharedPreferences) {
        cryptoUtil.getClass().getSimpleName();
        readerCrd.getClass().getSimpleName();
        // May be null; the same value is used both to build the EncryptedData and as the key for
        // readerCrd, so the new encryption reuses the stored key.
        String storedKey = sharedPreferences.getString(StringDecoder.decodeText("", (char) (CharKeyProvider.keyA() ^ 0xe2ad929d),
                (char) (CharKeyOne.keyC() ^ 0xb6197161)), null);
        // checkValue starts at 0, and 272 % 2 = 0 matches it, so with the initial values seedValue
        // stays 16.
        if (!((ReaderStateStore.seedValue * (ReaderStateStore.stateCounter + ReaderStateStore.seedValue))
                % ReaderStateStore.moduloDivisor == ReaderStateStore.checkValue)) {
            ReaderStateStore.seedValue = ReaderStateStore.computeSeed();
            ReaderStateStore.checkValue = 70;
        }
        // Two stored KEY fields plus storedKey are decrypted by cryptoUtil.extractPayload, and the
        // plain result is re-encrypted by readerCrd.encryptBlocks.
        EncryptedData encryptedState = readerCrd.encryptBlocks(cryptoUtil.extractPayload(new EncryptedData(sharedPreferences.getString(StringDecoder.decodeText("",
                (char) (XorKeyC.keyB() ^ 0xc160dccd), (char) (CharKeyProvider.keyA() ^ 0xe2ad92d8)), null),
                EncryptedData.Field.KEY, sharedPreferences.getString(StringDecoder.decodeText("",
                ((char) (CharKeyProvider.keyA() ^ 0xe2ad927a)), (char) (CharKeyProvider.keyA() ^ 0xe2ad92d2)), null),
                EncryptedData.Field.KEY, storedKey)), storedKey);
        // One editor batches every write, so the key fields and any credential fields are
        // committed together.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String payload = encryptedState.getPayload(EncryptedData.Field.KEY);
        editor.putString(StringDecoder.decode("", (char) (XorKeyC.keyB() ^ 0xc160dca9),
                (char) (XorKeyD.keyD() ^ 0x478fad14), (char) (XorKeyC.keyB() ^ 0xc160dc9f)), payload);
        String nonce = encryptedState.buildNonce(EncryptedData.Field.KEY);
        editor.putString(StringDecoder.decodeText("",
                (char) (CharKeyProvider.keyA() ^ 0xe2ad92c2), (char) (XorKeyC.keyB() ^ 0xc160dc99)), nonce);
        String sessionKey = encryptedState.createSessionKey();
        editor.putString(StringDecoder.decodeText("",
                (char) (XorKeyC.keyB() ^ 0xc160dc51), (char) (XorKeyC.keyB() ^ 0xc160dc9e)), sessionKey);
        String storedCredential = sharedPreferences.getString(StringDecoder.decode("", (char) (XorKeyC.keyB() ^ 0xc160dca8),
                (char) (CharKeyOne.keyC() ^ 0xb61971a0), (char) (CharKeyOne.keyC() ^ 0xb6197165)), null);
        // Without a stored credential, only the key fields are rewritten and any existing mac and
        // salt entries stay as they were.
        if (storedCredential != null) {
            String storedCredentialPart = sharedPreferences.getString(StringDecoder.decodeText("", (char) (CharKeyProvider.keyA() ^ 0xe2ad9247),
                    (char) (CharKeyProvider.keyA() ^ 0xe2ad92d9)), null);
            EncryptedData encryptedCredential = readerCrd.wrapCredential(cryptoUtil.extractCredential(
                    new EncryptedData(storedCredential, EncryptedData.Field.CREDENTIAL, storedCredentialPart,
                            EncryptedData.Field.CREDENTIAL, storedKey)), storedKey);
            String mac = encryptedCredential.generateMac();
            editor.putString(StringDecoder.decodeText("",
                    (char) (XorKeyD.keyD() ^ 0x478fad11), (char) (CharKeyProvider.keyA() ^ 0xe2ad92d9)),
                    mac);
            String salt = encryptedCredential.generateSalt();
            editor.putString(StringDecoder.decodeText("",
                    (char) (CharKeyProvider.keyA() ^ 0xe2ad9214), (char) (CharKeyOne.keyC() ^ 0xb6197163)),
                    salt);
        }
        // commit writes synchronously and reports success; the result is both returned and
        // recorded with the current time.
        boolean saved = editor.commit();
        instance.lastState = new ReaderStateSnapshot(saved, System.currentTimeMillis());
        // Runs after the commit whatever its result, but an exception thrown earlier skips it and
        // leaves lastState unchanged.
        cryptoUtil.clearSession();
        return saved;
    }
}
