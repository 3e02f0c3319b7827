package app.keystore;

import com.assaabloy.mobilekeys.api.ble.SessionState;

public interface SessionController {
    ClientSession openSession(SessionRequest request);

    void setSessionState(SessionState state);

    void applyState(SessionRequest request, SessionState state);

    boolean isValidToken(String token);

    void onDisconnect();

    void onError();
}
