package app.keystore;

/** Builds the card's key objects by key type (javacard KeyBuilder role). */
public final class SlotByteEngine {
    private SlotByteEngine() {
    }

    public static Object createSlot(byte type, short size, boolean encrypted) throws ApduException {
        switch (type) {
            case 1:
            case 2:
            case 3:
            case 13:
            case 14:
            case 15:
                return new BlockCipherAdapter(type, size);
            case 6:
                return new RsaCrtEngine(size);
            case 7:
                return new DsaPublicKeyEngine(size);
            case 8:
                return new DsaPrivateKeyHolder(size);
            case 9:
            case 11:
                return new EcPublicKeyHolder(type, size);
            default:
                ApduException.throwError((short) 3);
                return null;
        }
    }
}
