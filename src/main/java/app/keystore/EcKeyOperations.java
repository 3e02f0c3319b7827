/*
 * Declares a key object's state accessors, mode setting, and reset, update and finish steps.
 */
package app.keystore;

public interface EcKeyOperations {
    KeyStateHolder getKeyState();

    PrivateKeyState getPrivateState();

    byte getStatus();

    byte getType();

    void reset();

    void setMode(byte mode);

    void clearState();

    void update();

    void finish();
}
