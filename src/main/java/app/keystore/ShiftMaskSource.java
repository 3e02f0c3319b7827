package app.keystore;

/** Key source of the string obfuscation: the high half of the keys that its callers xor with. */
public final class ShiftMaskSource {

    private ShiftMaskSource() {
    }

    public static int shiftMask() {
        return 0;
    }
}
