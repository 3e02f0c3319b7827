package com.assaabloy.mobilekeys.api.ble;

import com.assaabloy.mobilekeys.common.tools.HexUtils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The log of one BLE opening: what was sent and received and how the session ended. */
public class BleSessionReport {
    private static final Logger logger = LoggerFactory.getLogger(BleSessionReport.class);

    private final OpeningTriggerAction action;
    private final long startMillis = System.currentTimeMillis();
    private final List<String> events = new ArrayList<>();

    public BleSessionReport(OpeningTriggerAction action) {
        this.action = action;
    }

    public OpeningTriggerAction action() {
        return action;
    }

    public synchronized void logEvent(String event) {
        String line = (System.currentTimeMillis() - startMillis) + "ms " + event;
        events.add(line);
        logger.debug("{}: {}", action, line);
    }

    public void onDisconnect(SessionState state) {
        logEvent("disconnected in state " + state.name());
    }

    public void onClose() {
        logEvent("closed");
    }

    public void fragmentReceived(byte[] fragment) {
        logEvent("received " + HexUtils.toHex(fragment));
    }

    public void sendingFragment(byte[] fragment) {
        logEvent("sending " + HexUtils.toHex(fragment));
    }

    public void onEotReceived(Object receiver) {
        logEvent("end of transmission " + receiver);
    }

    public void onTimeout(Object message) {
        logEvent("timed out waiting for " + message);
    }

    @Override
    public synchronized String toString() {
        return action + ": " + events;
    }
}
