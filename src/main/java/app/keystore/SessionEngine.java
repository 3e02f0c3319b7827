package app.keystore;

/** A key pair of the card (javacard KeyPair role): hands on to {@link KeyPairManager}. */
public final class SessionEngine {
    private final KeyPairManager manager;

    public SessionEngine(byte keyType, short keySize) throws ApduException {
        manager = new KeyPairManager(keyType, keySize);
    }

    public SessionEngine(KeySource secret, ByteSource pub) throws ApduException {
        manager = new KeyPairManager((CipherContext) pub, (CipherSlot) secret);
    }

    public ByteSource getPublic() {
        return (ByteSource) manager.getCipherContext();
    }

    public KeySource getSecret() {
        return (KeySource) manager.getCipherSlot();
    }

    public void refresh() throws ApduException {
        manager.generate();
    }
}
