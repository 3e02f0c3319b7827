/*
 * Single-method callback interface that hands one result of its type parameter back.
 */
package app.keystore;

public interface Callback2<TCallbackObject> {
    void onResult(TCallbackObject result);
}
