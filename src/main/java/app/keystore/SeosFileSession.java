package app.keystore;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementException;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.util.SeosConstants;
import com.licel.jcardsim.base.AppletFactory;

import java.io.IOException;

/**
 * A representation of the state of a SEOS file system session, containing SEOS file system API.
 */
public class SeosFileSession {
    private final SeosChannel channel;
    private final AbstractKeyedCipher keyProvider;
    private boolean active;

    /**
     * Constructs a session
     *
     * @param keyEncrypt Used to encrypt key produced during the setup of the file system
     */
    public SeosFileSession(AbstractKeyedCipher keyEncrypt) {
        this(new DefaultChannel(), keyEncrypt);
    }

    // Constructs a session on the given channel.
    public SeosFileSession(SeosChannel channel, AbstractKeyedCipher keyEncrypt) {
        this.channel = channel;
        this.keyProvider = keyEncrypt;
    }

    /**
     * Write a single byte.
     * @param value the byte to be written
     */
    public void writeByte(byte value) {
        channel.writeByte(value);
    }

    /**
     * Format the file system.
     *
     * @throws IOException There was a problem with communication to the SE
     */
    public void formatFileSystem() throws IOException {
        if (!active) {
            throw new SecureElementException(StringDecoder.decode("",
                    (char) (SeedSource.seed() ^ 0x478fad87),
                    (char) (SeedStore.seed() ^ 0xb6197173),
                    (char) (SeedTable.seed() ^ 0xc160dc99)));
        }
        selectApplet();
        sendCommand(SeosApduFactory.clearFileSystemCommand());
        sendCommand(SeosApduFactory.initializeFileSystemCommand(KeyHolder.getTertiaryKey().getKeyData()));
        channel.flush();
    }

    /**
     * Select the applet. This must be done before sending a C-APDU.
     *
     * @return R-APDU from the select applet operation
     */
    public ApduResult selectApplet() {
        if (!active) {
            throw new SecureElementException(StringDecoder.decode("",
                    (char) (SeedPool.seed() ^ 0xe2ad9226),
                    (char) (SeedSource.seed() ^ 0x478fad32),
                    (char) (SeedStore.seed() ^ 0xb6197161)));
        }
        return new ApduResult(channel.selectApplet(appletKey).getBytes());
    }

    /**
     * Create a new file system applet and create the SEOS applet with initial data
     *
     * @param fsKey          the key whose data is passed to the installed applets.
     * @param initialAppData the initial data to create the applet with.
     */
    public void install(KeyHolder fsKey, ApduDataHolder initialAppData) {
        this.channel.installApplet(fileSystemAppletKey, appInstaller,
                fsKey.getPaddedKey(), (short) 0, (byte) fsKey.getPaddedKey().length);
        AppletInstaller appInstaller = (AppletInstaller) this.channel.
                lookup(this.channel.createKey(SeosConstants.getSeosFileSystemAppletAid(), (short) 0,
                        (byte) SeosConstants.getSeosFileSystemAppletAid().length));
        appInstaller.install(initialAppData, keyProvider);
        byte[] launchData = fsKey.getKeyBytes(initialAppData.hasKeys());
        this.channel.installApplet(appletKey, createFsInstaller, launchData, (short) 0,
                (byte) launchData.length);
        active = true;
    }

    /**
     * Flush any pending writes
     */
    public void flush() {
        channel.flush();
    }

    /**
     * Send a C-APDU
     *
     * @param command APDU command to send.
     * @return R-APDU from the C-APDU
     * @throws IOException There was a problem with communication to the SE
     */
    public ApduResult sendCommand(ApduCommand command) throws IOException {
        if (!active) {
            throw new SecureElementException(StringDecoder.decode("",
                    (char) (SeedSource.seed() ^ 0x478fad7e),
                    (char) (SeedSource.seed() ^ 0x478fad59),
                    (char) (SeedStore.seed() ^ 0xb6197164)));
        }
        return new ApduResult(channel.transceive(new FrameParser(command.toBytes())).getBytes());
    }

    /**
     * Test whether this session is active, i.e., the applet is installed on the SE and it is possible to send C-APDUs to the file system applet.
     *
     * @return true if the session is active, false otherwise.
     */
    public boolean isActive() {
        return active;
    }

    /**
     * Read a slot heap associated with this session contained within this slot file system.
     *
     * @return The slot heap
     */
    public SlotHeap getSlotHeap() {
        if (!active) {
            throw new SecureElementException(StringDecoder.decodeWithTwoKeys("",
                    (char) (SeedStore.seed() ^ 0xb619717e),
                    (char) (SeedStore.seed() ^ 0xb6197163)));
        }
        return (SlotHeap) channel.lookup(channel.createKey(SeosConstants.getSeosFileSystemAppletAid(), (short) 0,
                (byte) SeosConstants.getSeosFileSystemAppletAid().length));
    }

    /**
     * Close and release resources.
     *
     * @throws IOException There was a problem with communication to the SE
     */
    public void close() {
        channel.flush();
        channel.close();
        active = false;
    }

    private static final KeyMaterial appletKey = new KeyMaterial(SeosConstants.getSeosAppletAid(), (short) 0,
            (byte) SeosConstants.getSeosAppletAid().length);

    private static final KeyMaterial fileSystemAppletKey = new KeyMaterial(SeosConstants.getSeosFileSystemAppletAid(),
            (short) 0, (byte) SeosConstants.getSeosFileSystemAppletAid().length);

    // Factory used when installing the SEOS applet
    private static final AppletFactory createFsInstaller = (bytes, offset, length) ->
            AkeSetupHandler.setup(bytes, offset, length);

    // Factory used when installing the file system applet
    private static final AppletFactory appInstaller = (bytes, offset, length) ->
            AppletInstaller.install(bytes, offset, length);

}
