/*
 * Declares one no-argument reset method for implementing types to supply.
 */
package app.keystore;

public interface Resettable {
    void reset();
}
