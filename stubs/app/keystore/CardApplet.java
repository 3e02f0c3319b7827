package app.keystore;

/** Stand-in part of the card simulator ({@link DefaultChannel}). An applet running on the in-process card: answers the command APDUs sent to it while selected. */
public interface CardApplet {
    byte[] process(FrameParser command);
}
