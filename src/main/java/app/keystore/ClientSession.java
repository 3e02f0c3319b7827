/*
 * Contract for a BLE client session that connects to a device, takes in received bytes, yields
 * outgoing payloads, and tracks connection state and MTU.
 */
package app.keystore;

import com.assaabloy.mobilekeys.api.ble.Device;

public interface ClientSession {
   boolean isDone();

   boolean isConnected();

   boolean connect(Device device);

   void requestDisconnect();

   void onDataReceived(byte[] data);

   byte[] nextPayload();

   void setConnectionState(int state);

   void onMtuChanged(int mtu);

   void close();

   int getConnectionState();
}
