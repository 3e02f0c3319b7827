package com.assaabloy.mobilekeys.api.ble;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Decides when and how readers are opened. The readers a trigger knows are reported to it with
 * {@link #readerFound(Reader)}; {@link #openReader(Reader, OpeningType)} hands an opening request to the
 * attached {@link ActionHandler}.
 */
public abstract class OpeningTrigger {
    public enum ConnectionMode {
        BLE_ONLY,
        NETWORK_ONLY,
        BLE_AND_NETWORK
    }

    /** Decides per reader whether an opening goes over the network. */
    public interface NetworkCondition {
        boolean shoudlUseNetwork(Reader reader);
    }

    /** Carries out the opening requests of a trigger. */
    public interface ActionHandler {
        void onOpeningAction(OpeningTriggerAction action);
    }

    private final ConnectionMode connectionMode;
    private final List<Reader> readers = new CopyOnWriteArrayList<>();
    private volatile ActionHandler actionHandler;

    protected OpeningTrigger(ConnectionMode connectionMode) {
        this.connectionMode = connectionMode;
    }

    public ConnectionMode getConnectionMode() {
        return connectionMode;
    }

    /** No network condition: every network-capable reader may be opened over the network. */
    public NetworkCondition getNetworkCondition() {
        return null;
    }

    public boolean failedNetworkShouldFallbackToBle() {
        return connectionMode != ConnectionMode.NETWORK_ONLY;
    }

    public List<Reader> listReaders() {
        return new ArrayList<>(readers);
    }

    public void readerFound(Reader reader) {
        if (!readers.contains(reader)) {
            readers.add(reader);
        }
    }

    public void openReader(Reader reader, OpeningType openingType) {
        ActionHandler handler = actionHandler;
        if (handler == null) {
            throw new IllegalStateException("Scanning is not running");
        }
        handler.onOpeningAction(OpeningTriggerAction.openReader(reader, openingType));
    }

    void setActionHandler(ActionHandler actionHandler) {
        this.actionHandler = actionHandler;
    }
}
