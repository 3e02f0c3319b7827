/*
 * Runs the reader side of a device session by reacting to callbacks from the base class. On
 * connect, and after each sent command, it loads a response into the chunk cursor through the
 * splitter. A successful response asks the key exchange to schedule its next request.
 */
package app.keystore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReaderSessionHandler extends AbstractDeviceSession {
    private static final Logger logger = LoggerFactory.getLogger(ReaderSessionHandler.class);

    public ReaderSessionHandler(ByteSink sink, ChunkSplitter splitter, SessionState2 state, BleDeviceHandle config, ConnectionPolicy policy, ApduCodec codec, ChunkCursor cursor, KeyExchangeSession keyExchange) {
        super(sink, splitter, state, config, policy, codec, cursor, keyExchange);
    }

    @Override
    public boolean needsInitialPayload() {
        return true;
    }

    @Override
    public void onConnecting() {}

    @Override
    public void onResponse(ApduResponse context) {
        // Unsuccessful responses do nothing, so no further key-exchange request is scheduled for
        // them.
        if (context.isSuccess()) {
            getKeyExchange().scheduleSendRequest();
        }
    }

    @Override
    public void onSent(byte[] requestType, byte[] commantId) {
        ApduResponse2 responseData = ApduResponse2.fromSw(getCodec().statusWord());
        responseData.setPayload(getConfig().getEotPayload());
        // A status code of 1 flushes the sink; any other code writes the raw status word into it
        // instead. Either way, the response carrying the configured end payload is loaded
        // afterwards.
        if (responseData.getStatusCode() == 1) {
            getSink().flush();
        } else {
            getSink().writeInt(getCodec().statusWord());
        }

        getCursor().loadSegment(responseData, getSplitter());
    }

    @Override
    public void onConnected() {
        // This happens right after connecting, before any command, so it gives the cursor its
        // first segment.
        ApduResponse2 response = new ApduResponse2((byte) 4);
        getCursor().loadSegment(response, getSplitter());
    }
}
