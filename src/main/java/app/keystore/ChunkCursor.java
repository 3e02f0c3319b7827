package app.keystore;

import java.util.ArrayDeque;
import java.util.Deque;

/** The frames waiting to be sent, in order. */
public class ChunkCursor {
    private final Deque<ApduResponse> frames = new ArrayDeque<>();

    public synchronized void loadBytes(byte[] message, ChunkSplitter splitter) {
        frames.addAll(splitter.split(message));
    }

    public synchronized void loadSegment(ApduResponse2 status, ChunkSplitter splitter) {
        frames.add(splitter.endOfTransmission(status));
    }

    public synchronized boolean isAtEnd() {
        return frames.isEmpty();
    }

    public synchronized boolean isLoaded() {
        return !frames.isEmpty();
    }

    public synchronized ApduResponse next() {
        return frames.poll();
    }

    public synchronized void clear() {
        frames.clear();
    }
}
