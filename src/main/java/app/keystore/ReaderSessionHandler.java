package app.keystore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReaderSessionHandler extends AbstractDeviceSession {
    private static final Logger logger = LoggerFactory.getLogger(ReaderSessionHandler.class);

    public ReaderSessionHandler(ByteSink sink, ChunkSplitter splitter, SessionState2 state, ServiceConfig config, ConnectionPolicy policy, ApduCodec codec, ChunkCursor cursor, KeyExchangeSession keyExchange) {
        super(sink, splitter, state, config, policy, codec, cursor, keyExchange);
    }

    @Override
    public boolean needsReply() {
        return true;
    }

    @Override
    public void onIdle() {}

    @Override
    public void handleStatus(ApduStatus context) {
        if (context.isSuccess()) {
            keyExchange().start();
        }
    }

    @Override
    public void onDataReceived(byte[] requestType, byte[] commantId) {
        ApduResponse2 responseData = ApduResponse2.fromSw(codec().statusWord());
        responseData.setPayload(response().getEotPayload());
        if (responseData.getStatusCode() == 1) {
            sink().flush();
        } else {
            sink().writeInt(codec().statusWord());
        }

        cursor().loadSegment(responseData, splitter());
    }

    @Override
    public void requestSession() {
        ApduResponse2 response = new ApduResponse2((byte) 4);
        cursor().loadSegment(response, splitter());
    }
}
