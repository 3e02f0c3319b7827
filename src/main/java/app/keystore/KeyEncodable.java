/*
 * Declares a single method that turns an object into bytes.
 */
package app.keystore;

public interface KeyEncodable {
    byte [] encode();
}
