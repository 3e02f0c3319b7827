package app.keystore;

/** Key source of the string obfuscation: the high half of the keys that its callers xor with. */
public final class u3d1u3acu3acu3d1u3d1u3d1u3d1 {

    private u3d1u3acu3acu3d1u3d1u3d1u3d1() {
    }

    public static int ѻ047Bѻ047B047Bѻ047B() {
        return -1239875584;
    }
}
