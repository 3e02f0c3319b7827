package app.keystore;

/** Key sources and decoder of the key-store strings. */
public final class KeyStoreCrypto {
    private KeyStoreCrypto() {
    }

    public static final class StringDecoder2 {
        private StringDecoder2() {
        }

        public static String decode(String encoded, char key, char variant, char handler) {
            return app.keystore.StringDecoder2.decode(encoded, key, variant, handler);
        }

        public static String decodeText(String encoded, char key, char handler) {
            return app.keystore.StringDecoder2.decodeText(encoded, key, handler);
        }
    }

    public static final class XorKeyC {
        private XorKeyC() {
        }

        public static int key() {
            return app.keystore.XorKeyC.key();
        }
    }

    public static final class CharKeySourceC {
        private CharKeySourceC() {
        }

        public static int key() {
            return app.keystore.CharKeySourceC.key();
        }
    }

    public static final class CharKeySource {
        private CharKeySource() {
        }

        public static int key() {
            return app.keystore.CharKeySource.key();
        }
    }
}
