package app.keystore;

public class ProtocolFactory {
  private final boolean enableExtended;

  public ProtocolFactory(boolean extended) {
    this.enableExtended = extended;
  }

  public ClientSession createPacket(ConnectionPolicy connectionPolicy,
                                    ByteSink writer,
                                    ServiceConfig serviceConfig,
                                    TaskRunner taskRunner) {
    return enableExtended
        ? new ReaderSessionHandler(writer, new ChunkSplitter(), taskRunner, serviceConfig, connectionPolicy, new ChunkAssembler(),
        new ChunkCursor(), new KeyExchangeSession())
        : new LockChannelImpl(writer, new ChunkSplitter(), taskRunner, serviceConfig, connectionPolicy, new ChunkAssembler(),
        new ChunkCursor(), new KeyExchangeSession());
  }
}
