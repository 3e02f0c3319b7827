/*
 * Declares fetching a record, verifying several byte payloads together, and clearing.
 */
package app.keystore;

public interface SecureRecordGateway {
    ApduDataHolder fetchRecord();
    boolean verify(byte[][] payloads);
    void clear();
}
