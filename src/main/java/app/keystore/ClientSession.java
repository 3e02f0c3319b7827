package app.keystore;

import com.assaabloy.mobilekeys.api.ble.Device;

public interface ClientSession {
   boolean isAuthenticated();

   boolean isLocked();

   boolean isConnectedTo(Device device);

   void connect();

   void send(byte[] data);

   byte[] receive();

   void setState(int state);

   void disconnect();

   boolean isClosed();
}
