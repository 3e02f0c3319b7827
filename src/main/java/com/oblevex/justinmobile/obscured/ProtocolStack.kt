package com.oblevex.justinmobile.obscured

import com.oblevex.justinmobile.sdk.util.commons.util.logger.LoggerFactory

// Instance class to cover the complete JustIN Mobile Protocol Stack, 0100
internal open class ProtocolStack (
    coordinator: StackCallback,
    output: DigitalKeyParser
) :
    ByteTransformer {
    private val logger = LoggerFactory.getLogger(ProtocolStack::class.java)

    // Handles the state
    private val protocol: TrackingRecord

    // Command dispatcher
    private val dispatcher: CommandDispatcher

    init {
        logger.debug("Initializing JustinStack0100 layer")
        protocol = TrackingRecord(coordinator, output)
        // Built after protocol because it wraps it; constructing TrackingRecord may already have
        // moved to CONNECTED.
        dispatcher = CommandDispatcher(protocol)
        logger.debug("JustinStack0100 layer initialized")
    }

    /**
     * No state is kept here; each packet goes straight to the dispatcher.
     */
    public override fun transform(input: ByteArray): ByteArray {
        // Dispatch directly to the command processor
        return dispatcher.process(input)
    }
}
