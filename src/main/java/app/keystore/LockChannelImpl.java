/*
 * Session variant that passes every collaborator to AbstractDeviceSession and reacts only to the
 * connected event, by starting the send-response timer. The connecting, response and sent
 * callbacks do nothing, and no initial payload is requested.
 */
package app.keystore;

public class LockChannelImpl extends AbstractDeviceSession {
   public LockChannelImpl(ByteSink secrets, ChunkSplitter handle, SessionState2 key, BleDeviceHandle deviceHandle, ConnectionPolicy options, ApduCodec requestIdentifier, ChunkCursor json, KeyExchangeSession unused) {
      super(secrets, handle, key, deviceHandle, options, requestIdentifier, json, unused);
   }

   @Override
   public void onConnecting() {
   }

   @Override
   public void onConnected() {
      this.getKeyExchange().scheduleSendResponse();
   }

   @Override
   public void onResponse(ApduResponse header) {
   }

   @Override
   public void onSent(byte[] first, byte[] second) {
   }

   @Override
   public boolean needsInitialPayload() {
      return false;
   }
}
