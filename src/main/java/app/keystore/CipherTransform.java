/*
 * Declares one operation that maps a raw byte array to a processed one.
 */
package app.keystore;

public interface CipherTransform {

    byte[] process(byte[] rawData);

}
