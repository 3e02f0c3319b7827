/*
 * Provides a status factory whose one method calls ProtocolException.fail with a fixed code and
 * then returns null.
 */
package app.keystore;

public class ApduStatusFactory {
    public static ApduStatus createStatus(byte v, Object parameter, short status) {
        ProtocolException.fail((short) 27265);
        return null;
    }
}
