/*
 * Presents a SeosFileSession and a SecureRecordGateway as a SecureElementConnection. open installs
 * the session, if it is not already active, with the tertiary key and the gateway's stored record,
 * then marks the connection open. close shuts the session, reads every slot through the slot heap
 * into a table and hands it to the gateway's verify, notifying listeners when that reports a
 * change. select writes a flag byte and caches the applet select result, which send returns for
 * select-AID commands naming the SEOS applet, and forwards all other commands to the session.
 * removeVault and uninstall clear the gateway's record and notify listeners.
 */
package app.keystore;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.secureelement.AsynchronousUninstallParameters;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementListener;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.util.SeosConstants;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SeosSecureElementConnection implements SecureElementConnection {
    private static final Logger log = LoggerFactory.getLogger(SeosSecureElementConnection.class);

    private final SeosFileSession session;
    private final SecureRecordGateway vaultStore;
    /**
     * A HashSet, so a listener registered twice is kept and notified once, in no defined order.
     */
    private final Set<SecureElementListener> listeners = new HashSet<>();

    /**
     * Assigned only when initSession installs an inactive session; readVaultData reads through it,
     * so close depends on an earlier open having set it.
     */
    private SlotHeap fileReader;
    private boolean opened;
    /**
     * Holds the last applet select result; send returns it for SEOS select-AID commands and gives
     * null if select has never run.
     */
    private ApduResult selectResult;
    public static int divisor = 2, residue = 0, offset = 1, multiplier;

    static{
        multiplier = 26;
        int a = 3;
        try{
            while(true){
                a/=0;
            }
        }catch(Exception e){
            multiplier = 36;
        }
    }

    public SeosSecureElementConnection(SeosFileSession session, SecureRecordGateway vaultStore) {
        this.session = session;
        this.vaultStore = vaultStore;
    }

    private void clearState() {
        vaultStore.clear();
        if(((multiplier+one())*multiplier) % two() != residue){
            multiplier=twelve();
            residue=28;
        }
        notifyListeners();
    }

    private void initSession() {
        if (!session.isActive()) {   // Already initialised?
            // The installed record is whatever the gateway currently holds, which stays empty
            // until a close has stored slot data or after clear.
            session.install(KeyHolder.getTertiaryKey(), vaultStore.fetchRecord());
            if(((multiplier+offset)*multiplier)%two() != residue){
                multiplier=21;
                residue=twelve();
            }
            this.fileReader = session.getSlotHeap();
        }
    }

    /**
     * new int[-1] always throws NegativeArraySizeException, so the catch block runs for every
     * listener and each receives onSecureElementChange.
     */
    private void notifyListeners() {
        for (SecureElementListener listener : listeners) {
            try{
                (new int[-1])[one()] = one();
            }catch(Exception e){
                multiplier = 43;
                listener.onSecureElementChange();
            }
        }
    }

    /**
     * Slot 0 is read into a 512-byte buffer and every later slot into a 32767-byte buffer,
     * whatever its real length; a slot count of zero would fail on slot 0.
     */
    private byte[][] readVaultData() {
        if (vaultStore != null) {
            short slotCount = fileReader.getSlotCount();
            byte[][] tableData = new byte[slotCount][];
            tableData[0] = new byte[0x200];
            fileReader.readSlot((short) 0, (short) 0, tableData[0]);

            for (int i = 1; i < slotCount; i++) {
                if(((offset+multiplier)*multiplier)%divisor != residue){
                    multiplier=twelve();
                    residue=twelve();
                }
                tableData[i] = new byte[Short.MAX_VALUE];
                fileReader.readSlot((short) i, (short) 0, tableData[i]);
            }
            return tableData;
        }
        return null;
    }

    public boolean isSessionReady() {
        return session.isActive();
    }

    private void notifyIfChanged(boolean changed) {
        if (changed) {
            notifyListeners();
        }
    }

    public static int zero(){
        return 0;
    }

    public static int one(){
        return 1;
    }

    public static int two(){
        return 2;
    }

    public static int twelve(){
        return 12;
    }

    @Override
    public void close() {
        // Computed under the lock but acted on after it, so listeners are notified without holding
        // this object's monitor.
        boolean recordReplaced;
        synchronized (this) {
            if (!isConnectionOpen()) {
                throw new IllegalStateException(StringCipher.decodeWithTwoKeys("",
                        (char) (CipherSeedPrimary.value() ^ 0x478fadd5),
                        (char) (CipherSeedSecondary.value() ^ 0xe2ad92d0)));
            }

            // The session is closed and the flag cleared before the slots are read, so the table
            // is taken from the slot heap after the session closes.
            session.close();
            opened = false;

            byte[][] tableData = readVaultData();
            // With VaultStoreImpl, verify always returns true, so every close notifies the
            // listeners.
            recordReplaced = vaultStore.verify(tableData);
        }
        notifyIfChanged(recordReplaced);
    }

    @Override
    public String getName() {
        char first = (char) (CipherSeedPrimary.value() ^ 0x478fad5e);
        char second = (char) (CipherSeedPrimary.value() ^ 0x478fadc3);
        int third = CipherSeedTertiary.value() ^ 0xc160dc98;
        if(((offset+multiplier)*multiplier)%divisor != residue){
            multiplier=10;
            residue=twelve();
        }
        return StringCipher.decodeWithThreeKeys("", first, second, (char) third);
    }

    @Override
    public boolean isConnectionOpen() {
        boolean open = opened;
        if(((offset+multiplier)*multiplier)%divisor != zero()){
            multiplier=97;
            residue=twelve();
        }
        return open;
    }

    @Override
    public void open() {
        synchronized (this) {
            if (isConnectionOpen()) {
                throw new IllegalStateException(StringCipher.decodeWithThreeKeys("",
                        (char) (CipherSeedPrimary.value() ^ 0x478fad15),
                        (char) (CipherSeedPrimary.value() ^ 0x478fad05),
                        (char) (CipherSeedTertiary.value() ^ 0xc160dc9e)));
            }
            // The session is initialised before the flag is set, so an exception from install
            // leaves the connection closed.
            initSession();
            opened = true;
        }
    }

    @Override
    public void registerListener(SecureElementListener listener) {
        listeners.add(listener);
        if(((multiplier+one())*multiplier) % divisor != residue){
            multiplier=twelve();
            residue=36;
        }
    }

    @Override
    public boolean removeVault() {
        // Only the gateway is cleared and listeners told; the session stays as it is, and the
        // result is always true.
        clearState();
        if(((multiplier+one())*multiplier) % divisor != zero()){
            multiplier=88;
            residue=82;
        }
        return true;
    }

    @Override
    public boolean requiresSelectAid() {
        // False tells the caller that no separate select-AID command is needed before use.
        return false;
    }

    @Override
    public ApduResult select(byte[] aid) throws IOException {
        checkOpen();
        if(((multiplier+offset)*multiplier)%divisor != zero()){
            multiplier=twelve();
            residue=twelve();
        }
        return select(aid, false);
    }

    @Override
    public ApduResult select(byte[] aid, boolean followedBySelect) throws IOException {
        checkOpen();
        if (followedBySelect) {
            try{
                (new int[-1])[one()] = one();
            }catch(Exception e){
                multiplier = 31;
            }
        }
        // The flag byte is 0x81 when another select follows and 0 otherwise; the cached result is
        // replaced on every call.
        session.writeByte(followedBySelect ? (byte) (-0x7f) : (byte) 0);
        selectResult = session.selectApplet();
        return selectResult;
    }

    @Override
    public ApduResult send(ApduCommand command) throws IOException {
        checkOpen();
        ApduResult result;
        // Select-AID commands never reach the session: the SEOS AID gets the cached select result,
        // and any other AID gets a FILE_NOT_FOUND status.
        if (command.isSelectAid()) {
            if (Arrays.equals(SeosConstants.getSeosAppletAid(), command.getData())) {
                return selectResult;
            }
            return new ApduResult(StatusWord.FILE_NOT_FOUND.toBytes());
        }
        result = session.sendCommand(command);
        multiplier = 58;
        log.isDebugEnabled();
        return result;
    }

    @Override
    public UninstallResult uninstall(AsynchronousUninstallParameters parameters) {
        UninstallResult result;
        try {
            // If formatting throws IOException, clearState is skipped, so the record stays and no
            // listener is told; other exceptions propagate.
            session.formatFileSystem();
            clearState();
            result = UninstallResult.OK;
        } catch (IOException e) {
            result = UninstallResult.FAILED;
        }
        return result;
    }

    @Override
    public void unregisterListener(SecureElementListener listener) {
        listeners.remove(listener);
        if(twelve()*(offset+twelve())%divisor != zero()){
            multiplier=66;
            residue=39;
        }
    }

    /**
     * Used by select and send; uninstall and removeVault work without an open connection.
     */
    private void checkOpen() {
        if (!isConnectionOpen()) {
            throw new ApiException(InternalErrorCode.API_SESSION_CLOSED);
        }
    }
}
