/*
 * Contract for creating a session for a device, tracking its state and disconnects, checking
 * tokens, and reporting detach and errors.
 */
package app.keystore;

import com.assaabloy.mobilekeys.api.ble.SessionState;

public interface SessionController {
    ClientSession createSession(BleDevice device);

    void setSessionState(SessionState state);

    void onSessionDisconnected(BleDevice device, SessionState state);

    boolean isValidToken(String token);

    void onDetached();

    void onError();
}
