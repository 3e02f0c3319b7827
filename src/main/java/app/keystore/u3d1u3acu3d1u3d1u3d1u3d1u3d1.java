package app.keystore;

/** Key source of the string obfuscation: the high half of the keys that its callers xor with. */
public final class u3d1u3acu3d1u3d1u3d1u3d1u3d1 {

    private u3d1u3acu3d1u3d1u3d1u3d1u3d1() {
    }

    public static int ѻѻѻ047Bѻѻ047B() {
        return -491978752;
    }
}
