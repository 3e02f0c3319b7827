package app.keystore;

public interface SecureRecordGateway {
    RestoredState fetchRecord();
    boolean verify(byte[][] payloads);
    void clearRecord();
}
