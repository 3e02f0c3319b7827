/*
 * Callbacks for a session's connect, disconnect and error events, plus an activity check.
 */
package app.keystore;

public interface ConnectionListener2 {
  boolean isActive();

  void onConnected(SessionFactory2 session);

  void onDisconnected(SessionFactory2 session);

  void onError(SessionFactory2 session);
}
