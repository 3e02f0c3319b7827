/*
 * Single-method interface through which callers obtain a Store.
 */
package app.keystore;

public interface SignerProvider {

   Store getStore();
}
