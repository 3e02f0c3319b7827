package app.keystore

/** Builds the client session of a reader that connected to the peripheral (extended framing when asked). */
class BleSessionFactory(private val extended: Boolean) {
    fun createClientSession(
        config: BleConnectionConfig,
        sink: ByteSink,
        queue: TaskQueue,
        sender: MessageSender
    ): ClientSession? = ProtocolFactory(extended).createPacket(config, sink, queue, sender)
}
