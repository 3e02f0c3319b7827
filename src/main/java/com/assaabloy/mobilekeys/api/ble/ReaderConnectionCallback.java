package com.assaabloy.mobilekeys.api.ble;

import android.content.Context;

import app.keystore.EventBus;

import com.assaabloy.mobilekeys.api.EventReceiver;

/**
 * Delivers the reader connection events posted on the SDK's event bus to a
 * {@link ReaderConnectionListener}, on the main thread.
 */
public class ReaderConnectionCallback implements EventReceiver {
    /** A reader connection event as posted on the event bus. */
    public static final class ReaderConnectionEvent {
        private final Reader reader;
        private final OpeningType openingType;
        private final OpeningResult openingResult;
        private final OpeningStatus openingStatus;

        private ReaderConnectionEvent(Reader reader, OpeningType openingType, OpeningResult openingResult,
                                      OpeningStatus openingStatus) {
            this.reader = reader;
            this.openingType = openingType;
            this.openingResult = openingResult;
            this.openingStatus = openingStatus;
        }

        public static ReaderConnectionEvent opened(Reader reader, OpeningType openingType) {
            return new ReaderConnectionEvent(reader, openingType, null, null);
        }

        public static ReaderConnectionEvent closed(Reader reader, OpeningResult openingResult) {
            return new ReaderConnectionEvent(reader, null, openingResult, null);
        }

        public static ReaderConnectionEvent failed(Reader reader, OpeningType openingType, OpeningStatus openingStatus) {
            return new ReaderConnectionEvent(reader, openingType, null, openingStatus);
        }

        void deliver(ReaderConnectionListener listener) {
            if (openingResult != null) {
                listener.onReaderConnectionClosed(reader, openingResult);
            } else if (openingStatus != null) {
                listener.onReaderConnectionFailed(reader, openingType, openingStatus);
            } else {
                listener.onReaderConnectionOpened(reader, openingType);
            }
        }
    }

    private final EventBus eventBus;
    private ReaderConnectionListener listener;

    public ReaderConnectionCallback(Context context) {
        this.eventBus = EventBus.getInstance(context);
    }

    public void registerReceiver(ReaderConnectionListener listener) {
        this.listener = listener;
        eventBus.register(this, ReaderConnectionEvent.class);
    }

    public void unregisterReceiver() {
        listener = null;
        eventBus.unregister(this, ReaderConnectionEvent.class);
    }

    @Override
    public void onEvent(Object event) {
        ReaderConnectionListener current = listener;
        if (current != null && event instanceof ReaderConnectionEvent) {
            ((ReaderConnectionEvent) event).deliver(current);
        }
    }
}
