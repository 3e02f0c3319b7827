package app.keystore;

/** An applet running on the in-process card: answers the command APDUs sent to it while selected. */
public interface CardApplet {
    byte[] process(FrameParser command);
}
