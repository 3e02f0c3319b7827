package app.keystore;

import java.util.Arrays;

/**
 * Stand-in for the Seos credential applet the SDK installs on its in-process card (the vendor's applet is not
 * available): it keeps the launch data, accepts SELECT and the file-system commands, and answers any other
 * instruction with 6D00 (instruction not supported).
 */
public class AkeSetupHandler implements CardApplet {
    private static final int INS_SELECT = 0xA4;
    private static final int INS_CLEAR_FILE_SYSTEM = 0xE0;
    private static final int INS_INITIALIZE_FILE_SYSTEM = 0xE2;

    private final byte[] launchData;
    private byte[] fileSystemKey;

    private AkeSetupHandler(byte[] launchData) {
        this.launchData = launchData;
    }

    public static AkeSetupHandler setup(byte[] bArray, short bOffset, byte bLength) {
        return new AkeSetupHandler(Arrays.copyOfRange(bArray, bOffset, bOffset + bLength));
    }

    @Override
    public byte[] process(FrameParser command) {
        switch (command.ins()) {
            case INS_SELECT:
                return new byte[]{(byte) 0x90, 0x00};
            case INS_CLEAR_FILE_SYSTEM:
                fileSystemKey = null;
                return new byte[]{(byte) 0x90, 0x00};
            case INS_INITIALIZE_FILE_SYSTEM:
                fileSystemKey = command.data();
                return new byte[]{(byte) 0x90, 0x00};
            default:
                return new byte[]{0x6D, 0x00};
        }
    }
}
