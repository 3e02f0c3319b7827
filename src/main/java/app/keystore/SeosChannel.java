package app.keystore;

import com.licel.jcardsim.base.AppletFactory;

/** A card that applets are installed on and selected in, and that C-APDUs are sent to. */
public interface SeosChannel {
    /** A response APDU. */
    interface Response {
        byte[] getBytes();
    }

    void writeByte(byte value);

    void flush();

    void close();

    Response selectApplet(KeyMaterial aid);

    Response transceive(FrameParser command);

    void installApplet(KeyMaterial aid, AppletFactory factory, byte[] bArray, short bOffset, byte bLength);

    Object lookup(KeyMaterial aid);

    KeyMaterial createKey(byte[] bytes, short offset, byte length);
}
