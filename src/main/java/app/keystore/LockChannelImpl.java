package app.keystore;

public class LockChannelImpl extends AbstractDeviceSession {
   public LockChannelImpl(SessionSecrets secrets, SessionInfo handle, SessionKey key, BleDeviceHandle deviceHandle, ConnectionOptions options, ChannelConfig requestIdentifier, SessionCursor json, KeyExchangeSession unused) {
      super(secrets, handle, key, deviceHandle, options, requestIdentifier, json, unused);
   }

   @Override
   public void onConnect() {
   }

   @Override
   public void onReady() {
      this.getKeyExchange().scheduleSendResponse();
   }

   @Override
   public void onHeader(MessageHeader header) {
   }

   @Override
   public void onPacket(byte[] first, byte[] second) {
   }

   @Override
   public boolean isOpen() {
      return false;
   }
}
