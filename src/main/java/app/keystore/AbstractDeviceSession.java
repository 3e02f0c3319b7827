/*
 * Drives one BLE client session: connect creates a secure channel, arms the key-exchange timers
 * and may queue an opening handshake for chunked sending. onDataReceived passes incoming bytes
 * through the splitter into the codec and, once a request is complete, encrypts and queues the
 * next one. nextPayload hands out queued chunks one at a time. The channel, cursor and codec are
 * shared by these paths, and close resets all three. Subclasses supply the hooks for connecting,
 * connected, response and sent, and decide whether a handshake payload is sent first.
 */
package app.keystore;

import com.assaabloy.mobilekeys.api.ble.Device;
import com.assaabloy.mobilekeys.common.tools.HexUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractDeviceSession implements ClientSession, KeyExchangeSession.Callback2<KeyExchangeStep> {

    private static final Logger logger = LoggerFactory.getLogger(AbstractDeviceSession.class);

    private final SessionState2 sessionState;
    private final BleDeviceHandle bleHandle;
    private final ConnectionPolicy config;
    private final KeyExchangeSession keyExchange;

    private Device connectedDevice;
    private SecureChannel5 secureChannel;

    /**
     * Copied from the policy on each fresh connect; while false, MTU changes leave the splitter's
     * chunk length as it is.
     */
    private boolean mtuNegotiation = false;
    private int connectionState;
    private final ByteSink sink;
    private final ChunkCursor cursor;
    private final ChunkSplitter splitter;
    private final ApduCodec codec;

    public AbstractDeviceSession(final ByteSink p_sink1, final ChunkSplitter p_splitter2, final SessionState2 p_sessionState3, final BleDeviceHandle p_bleHandle4, final ConnectionPolicy p_config5, final ApduCodec p_codec6, final ChunkCursor p_cursor7, final KeyExchangeSession p_keyExchange8) {
        sink = p_sink1;
        splitter = p_splitter2;
        sessionState = p_sessionState3;
        bleHandle = p_bleHandle4;
        config = p_config5;
        codec = p_codec6;
        cursor = p_cursor7;
        keyExchange = p_keyExchange8;
    }

    /**
     * Encrypts the codec's current request. If the channel reports closed after encrypting, the
     * plain and encrypted frames go to onSent instead of being chunked; otherwise the cursor is
     * loaded so nextPayload can hand them out.
     */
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

        // Setup runs only when no ready channel exists; otherwise the call succeeds only for the
        // same device address while the cursor still holds data.
        if (isConnected() == false) {
            connectedDevice = device;
            mtuNegotiation = this.config.shouldNegotiateMtu();
            // The timers are initialised before scheduleSendRequest uses them, and the channel is
            // created before startHandshake below needs it.
            keyExchange.init(this.bleHandle, this, this.config.getConnectionTimeout(), this.config.getDisconnectionTimeout(), this.config.getApduTimeout(), this.config.getApduFragmentTimeout());
            this.secureChannel = sessionState.createChannel();
            keyExchange.scheduleSendRequest();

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
        keyExchange.scheduleConfirm();
    }

    public abstract void onResponse(ApduResponse response);

    @Override
    public void onDataReceived(final byte[] p_data1) {

        // Data arriving before the channel is ready is dropped if the channel is closed; otherwise
        // the handshake is restarted and the data is still processed below.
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

        // Any reply cancels the pending send timer before its bytes are parsed.
        keyExchange.cancelSendRequest();
        final ApduResponse response = splitter.fromBytes(p_data1);
        // An end-of-transmission response finishes the exchange: onConnected fires and the device
        // is forgotten, so a repeat connect while the channel is still ready returns false.
        if (response.isEot()) {
            keyExchange.cancelReceiveAck();
            new ApduResponse2(response.getBytes()).setPayload(this.config.getEotPayload());
            onConnected();
            connectedDevice = null;
            sink.writeChunk(response.getBytes());
            return;
        }
        codec.accept(response);
        // A complete request stops the receive-ack timer and sends the next encrypted request; a
        // partial one re-arms that timer to wait for more fragments.
        if (codec.isComplete()) {
            keyExchange.cancelReceiveAck();
            sendNext();
        } else {
            keyExchange.scheduleReceiveAck();
        }
    }

    @Override
    public byte[] nextPayload() {
        // Returns null when isDone is false. Otherwise the next chunk goes to onResponse and the
        // sink, and is returned; the send-response timer is cancelled only if the cursor was
        // loaded before next was called.
        if (isDone()) {
            final boolean pending = cursor.isLoaded();
            final ApduResponse response = cursor.next();
            onResponse(response);
            if (pending) {
                keyExchange.cancelSendResponse();
            }
            final byte[] p_data1 = response.getBytes();
            sink.writeHeader(p_data1);
            return p_data1;
        }
        return null;
    }

    public abstract void onSent(byte[] data, byte[] response);

    public abstract boolean needsInitialPayload();

    @Override
    public void onMtuChanged(final int mtu) {
        if (mtuNegotiation) {
            splitter.setMaxLength(mtu);
        }
    }

    /**
     * Cancels timers, closes the channel and clears codec, cursor and device, so the next connect
     * starts from empty state.
     */
    @Override
    public void close() {
        keyExchange.cancelAll();
        secureChannel.close();
        codec.reset();
        cursor.clear();
        connectedDevice = null;
        keyExchange.cancelAll();
    }

    /**
     * Returns the secure channel.
     */
    public SecureChannel5 getChannel() {
        return secureChannel;
    }

    @Override
    public void accept(final KeyExchangeStep entry, final long p_data2) {

        String label = entry.label;
        Long.valueOf(p_data2);

        keyExchange.cancelAll();
        onConnecting();

        sink.writeRecord(entry, p_data2);
        secureChannel.close();
    }

    public ApduCodec getCodec() {
        return codec;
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

    public ConnectionPolicy getConfig() {
        return config;
    }

    public KeyExchangeSession getKeyExchange() {
        return keyExchange;
    }


    @Override
    public void setConnectionState(int state) {
        this.connectionState = state;
    }

    @Override
    public int getConnectionState() {
        return connectionState;
    }
}
