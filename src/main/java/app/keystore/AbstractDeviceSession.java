package app.keystore;

import com.assaabloy.mobilekeys.api.ble.Device;
import com.assaabloy.mobilekeys.common.tools.HexUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractDeviceSession implements ClientSession, KeyExchangeSession.Callback2<OutgoingMessage> {

    private static final Logger logger = LoggerFactory.getLogger(AbstractDeviceSession.class);

    private final SessionState2 sessionState;
    private final BleDeviceHandle bleHandle;
    private final DetectionResult config;
    private final KeyExchangeSession keyExchange;

    private Device connectedDevice;
    private SecureChannel5 secureChannel;

    private boolean mtuNegotiation = false;
    private final ByteSink sink;
    private final ChunkCursor cursor;
    private final ChunkSplitter splitter;
    private final ApduCodec codec;

    public AbstractDeviceSession(final ByteSink p_sink1, final ChunkSplitter p_splitter2, final SessionState2 p_sessionState3, final BleDeviceHandle p_bleHandle4, final DetectionResult p_config5, final ApduCodec p_codec6, final ChunkCursor p_cursor7, final KeyExchangeSession p_keyExchange8) {
        sink = p_sink1;
        splitter = p_splitter2;
        sessionState = p_sessionState3;
        bleHandle = p_bleHandle4;
        config = p_config5;
        codec = p_codec6;
        cursor = p_cursor7;
        keyExchange = p_keyExchange8;
    }

    private void sendNext() {
        final byte[] frame = codec.getRequest();
        final byte[] enc = secureChannel.encrypt(frame);
        if (secureChannel.isClosed()) {
            onSent(frame, enc);
            return;
        }
        cursor.loadBytes(enc, getSplitter());
    }

    @Override
    public boolean isDone() {
        return !cursor.isAtEnd();
    }

    public abstract void onConnecting();

    @Override
    public boolean isConnected() {
        return secureChannel != null && secureChannel.isReady();
    }

    public abstract void onConnected();

    @Override
    public boolean connect(Device device) {

        if (logger.isTraceEnabled()) {
            device.address();
        }

        if (isConnected() == false) {
            connectedDevice = device;
            mtuNegotiation = this.config.shouldNegotiateMtu();
            keyExchange.startSession(this.bleHandle, this, this.config.getConnectionTimeout(), this.config.getDisconnectionTimeout(), this.config.getApduTimeout(), this.config.getApduFragmentTimeout());
            this.secureChannel = sessionState.createChannel();
            keyExchange.prepare();

            if (needsInitialPayload()) {
                final byte[] p_data1 = this.secureChannel.startHandshake();
                cursor.loadBytes(p_data1, splitter);
            }

            return true;
        }

        return this.connectedDevice != null && this.connectedDevice.address().equals(device.address()) && cursor.isLoaded();

    }

    @Override
    public void requestDisconnect() {
        keyExchange.disconnect();
    }

    public abstract void onResponse(ApduResponse response);

    @Override
    public void onDataReceived(final byte[] p_data1) {

        if (!secureChannel.isReady()) {
            if (secureChannel.isClosed()) {
                if (logger.isTraceEnabled()) {
                    HexUtils.toHex(p_data1);
                }
                return;
            }
            this.secureChannel.startHandshake();
        }

        if (logger.isTraceEnabled()) {
            HexUtils.toHex(p_data1);
        }

        sink.writeBytes(p_data1);

        keyExchange.onReceive();
        final ApduResponse response = splitter.fromBytes(p_data1);
        if (response.isEot()) {
            keyExchange.finish();
            new ApduResponse2(response.getBytes()).setPayload(this.config.getEotPayload());
            onConnected();
            connectedDevice = null;
            sink.writeChunk(response.getBytes());
            return;
        }
        codec.accept(response);
        if (codec.isComplete()) {
            keyExchange.finish();
            sendNext();
        } else {
            keyExchange.waitForNext();
        }
    }

    @Override
    public byte[] nextPayload() {
        if (isDone()) {
            final boolean pending = cursor.isLoaded();
            final ApduResponse response = cursor.next();
            onResponse(response);
            if (pending) {
                keyExchange.finishPending();
            }
            final byte[] p_data1 = response.getPayload();
            sink.writeHeader(p_data1);
            return p_data1;
        }
        return null;
    }

    public abstract void onSent(byte[] data, byte[] response);

    @Override
    public void onMtuChanged(final int mtu) {
        if (mtuNegotiation) {
            splitter.setMaxLength(mtu);
        }
    }

    @Override
    public void close() {
        keyExchange.stop();
        secureChannel.close();
        codec.reset();
        cursor.clear();
        connectedDevice = null;
        keyExchange.release();
    }

    /**
     * Returns the secure channel.
     */
    public SecureChannel5 getChannel() {
        return secureChannel;
    }

    @Override
    public void onSend(final OutgoingMessage entry, final long p_data2) {

        String label = entry.label;
        Long.valueOf(p_data2);

        keyExchange.stop();
        onConnecting();

        sink.writeRecord(entry, p_data2);
        secureChannel.close();
    }

    public ByteSink getSink() {
        return sink;
    }

    public ChunkCursor getCursor() {
        return cursor;
    }

    public ChunkSplitter getSplitter() {
        return splitter;
    }

    public DetectionResult getConfig() {
        return config;
    }

    public KeyExchangeSession getKeyExchange() {
        return keyExchange;
    }

}
