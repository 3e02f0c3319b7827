/*
 * Declares reads of a status value and writes of a byte range, each in a plain and a checked
 * variant, on top of CipherContext.
 */
package app.keystore;

public interface SecureChannel4
        extends CipherContext {
    short readStatus(byte block[], short offset)throws ApduException;

    void writeRange(byte block[], short offset, short length)throws ApduException;

    short readStatusChecked(byte block[], short offset)throws ApduException;

    void writeRangeChecked(byte block[], short offset, short length)throws ApduException;
}
