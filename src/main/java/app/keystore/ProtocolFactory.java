/*
 * Picks the client session implementation by a flag fixed at construction.
 */
package app.keystore;

public class ProtocolFactory {
  private final boolean enableExtended;

  public ProtocolFactory(boolean extended) {
    this.enableExtended = extended;
  }

  public ClientSession createPacket(ConnectionPolicy connectionPolicy,
                                    ByteSink writer,
                                    BleDeviceHandle serviceConfig,
                                    SessionState2 taskRunner) {
    // Both branches get fresh splitter, codec, cursor and key-exchange objects per call, so
    // sessions share only the writer, runner, device handle and policy passed in.
    return enableExtended
        ? new ReaderSessionHandler(writer, new ChunkSplitter(), taskRunner, serviceConfig, connectionPolicy, new ApduCodec(),
        new ChunkCursor(), new KeyExchangeSession())
        : new LockChannelImpl(writer, new ChunkSplitter(), taskRunner, serviceConfig, connectionPolicy, new ApduCodec(),
        new ChunkCursor(), new KeyExchangeSession());
  }
}
