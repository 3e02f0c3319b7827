/*
 * Checked exception that carries a message and, optionally, an underlying cause.
 */
package app.keystore;

public class BleException extends Exception {
    public BleException(String str) {
        super(str);
    }

    public BleException(String str, Throwable th) {
        super(str, th);
    }
}
