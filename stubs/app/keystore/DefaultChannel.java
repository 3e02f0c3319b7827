package app.keystore;

import com.assaabloy.seos.access.util.SeosConstants;
import com.licel.jcardsim.base.AppletFactory;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the card simulator (jCardSim's Simulator role) that the SDK runs its secure element on.
 * The in-process card the SDK keeps its applets on: installs applets by AID, selects one, and routes C-APDUs to the
 * selected applet. Status words: 9000 success, 6A82 applet not found, 6985 no applet selected.
 */
public class DefaultChannel implements SeosChannel {
    private static final byte[] SW_OK = {(byte) 0x90, 0x00};
    private static final byte[] SW_NOT_FOUND = {0x6A, (byte) 0x82};
    private static final byte[] SW_NOT_SELECTED = {0x69, (byte) 0x85};

    private final List<KeyMaterial> aids = new ArrayList<>();
    private final List<Object> applets = new ArrayList<>();
    private Object selected;
    private byte selectFlag;

    private static Response response(byte[] bytes) {
        return () -> bytes.clone();
    }

    private int indexOf(KeyMaterial aid) {
        for (int i = 0; i < aids.size(); i++) {
            if (aids.get(i).equals(aid)) {
                return i;
            }
        }
        return -1;
    }

    // Flag byte of the next selection (0x81 when another select follows).
    @Override
    public void writeByte(byte value) {
        selectFlag = value;
    }

    @Override
    public void flush() {
        selectFlag = 0;
    }

    @Override
    public void close() {
        selected = null;
    }

    @Override
    public Response selectApplet(KeyMaterial aid) {
        int index = indexOf(aid);
        if (index < 0) {
            selected = null;
            return response(SW_NOT_FOUND);
        }
        selected = applets.get(index);
        return response(SW_OK);
    }

    @Override
    public Response transceive(FrameParser command) {
        if (!(selected instanceof CardApplet)) {
            return response(SW_NOT_SELECTED);
        }
        return response(((CardApplet) selected).process(command));
    }

    @Override
    public void installApplet(KeyMaterial aid, AppletFactory factory, byte[] bArray, short bOffset, byte bLength) {
        Object applet = factory.createApplet(bArray, bOffset, bLength);
        int index = indexOf(aid);
        if (index >= 0) {
            applets.set(index, applet);
        } else {
            aids.add(aid);
            applets.add(applet);
        }
        if (applet instanceof AkeSetupHandler) { // the Seos applet reaches the file-system applet, as a card's shareable interface
            ((AkeSetupHandler) applet).mount((AppletInstaller) lookup(createKey(SeosConstants.getSeosFileSystemAppletAid(), (short) 0,
                    (byte) SeosConstants.getSeosFileSystemAppletAid().length)));
        }
    }

    @Override
    public Object lookup(KeyMaterial aid) {
        int index = indexOf(aid);
        return index < 0 ? null : applets.get(index);
    }

    @Override
    public KeyMaterial createKey(byte[] bytes, short offset, byte length) {
        return new KeyMaterial(bytes, offset, length);
    }
}
