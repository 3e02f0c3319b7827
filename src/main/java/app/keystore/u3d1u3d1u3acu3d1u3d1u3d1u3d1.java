package app.keystore;

/** Key source of the string obfuscation: the high half of the keys that its callers xor with. */
public final class u3d1u3d1u3acu3d1u3d1u3d1u3d1 {

    private u3d1u3d1u3acu3d1u3d1u3d1u3d1() {
    }

    public static int ѻѻ047B047Bѻѻ047B() {
        return -1050673152;
    }
}
