/*
 * Collects timing and counter data for one connection session. It holds a set of phase time
 * ranges, a growing list of command time ranges, and attempt and packet counters. The record calls
 * chain the connection phases in order: connect, then service discovery, then characteristic
 * setup, with each call stopping the previous phase's range before starting its own. The duration
 * getters sum the three connection phases and all command ranges. All state round-trips through
 * JSON under fixed keys, and parceling reuses that by writing the JSON as one string.
 */
package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class Metrics implements Parcelable, JsonSerializable {
    /**
     * Rebuilds instances through the private Parcel constructor, which reads back the JSON string
     * written by writeToParcel.
     */
    public static final Parcelable.Creator<Metrics> CREATOR = new Parcelable.Creator<Metrics>() {
        @Override
        public Metrics createFromParcel(Parcel in) {
            return new Metrics(in);
        }

        @Override
        public Metrics[] newArray(int size) {
            return new Metrics[size];
        }
    };

    final TimeRange sessionTime = new TimeRange();
    final TimeRange connectTime = new TimeRange();
    final TimeRange serviceDiscoveryTime = new TimeRange();
    final TimeRange characteristicSetupTime = new TimeRange();
    final TimeRange authenticateTime = new TimeRange();
    final TimeRange openLockTime = new TimeRange();
    final TimeRange disconnectTime = new TimeRange();
    final TimeRange userIntentTime = new TimeRange();
    /**
     * Raw list holding TimeRange entries, one appended per addBrokerCommandTimer call;
     * resetBrokerCommandTimer stops only the last entry.
     */
    final ArrayList brokerCommandTimes = new ArrayList();

    /**
     * Within this class only the three attempt counters are incremented; the packet and checksum
     * counters change here only when loaded from JSON.
     */
    int connectAttempts = 0;
    int serviceDiscoveryAttempts = 0;
    int characteristicSetupAttempts = 0;
    int txTotalPackets = 0;
    int txRetryPackets = 0;
    int rxTotalPackets = 0;
    int txMissedPacketRequestCount = 0;
    int rxMissedPacketRequestCount = 0;
    int rxBadChecksumCount = 0;

    Metrics() {

    }

    private void resetUserIntentTimer() {
        userIntentTime.stop();
    }

    int getAdjustedConnectAttempts() {
        // Counts attempts beyond the first, floored at zero: 3 attempts give 2, while 0 or 1
        // attempts give 0.
        return Math.max(0, connectAttempts - 1);
    }

    void resetAuthenticateTimer() {
        authenticateTime.stop();
    }

    void resetBrokerCommandTimer() {
        // The size guard makes an empty list a no-op instead of an index of -1.
        if (brokerCommandTimes.size() > 0) {
            ((TimeRange)brokerCommandTimes.get(brokerCommandTimes.size() - 1)).stop();
        }
    }


    void resetCharacteristicSetupTimer() {
        characteristicSetupTime.stop();
    }

    void resetDisconnectTimer() {
        disconnectTime.stop();
    }

    void resetOpenLockTimer() {
        openLockTime.stop();
        resetUserIntentTimer();
    }

    @Override
    public void fillFromJson(JSONObject json) {

        connectAttempts = JsonUtil.getInt(json, "connectAttempts");
        serviceDiscoveryAttempts = JsonUtil.getInt(json, "serviceDiscoveryAttempts");
        characteristicSetupAttempts = JsonUtil.getInt(json, "characteristicSetupAttempts");
        txTotalPackets = JsonUtil.getInt(json, "txTotalPackets");
        txRetryPackets = JsonUtil.getInt(json, "txRetryPackets");
        rxTotalPackets = JsonUtil.getInt(json, "rxTotalPackets");
        txMissedPacketRequestCount = JsonUtil.getInt(json, "txMissedPacketRequestCount");
        rxMissedPacketRequestCount = JsonUtil.getInt(json, "rxMissedPacketRequestCount");
        rxBadChecksumCount = JsonUtil.getInt(json, "rxBadChecksumCount");

        sessionTime.fillFromJson(JsonUtil.getJsonObject(json, "sessionTime"));
        connectTime.fillFromJson(JsonUtil.getJsonObject(json, "connectTime"));
        serviceDiscoveryTime.fillFromJson(JsonUtil.getJsonObject(json, "serviceDiscoveryTime"));
        characteristicSetupTime.fillFromJson(JsonUtil.getJsonObject(json, "characteristicSetupTime"));
        authenticateTime.fillFromJson(JsonUtil.getJsonObject(json, "authenticateTime"));
        openLockTime.fillFromJson(JsonUtil.getJsonObject(json, "openLockTime"));
        disconnectTime.fillFromJson(JsonUtil.getJsonObject(json, "disconnectTime"));
        userIntentTime.fillFromJson(JsonUtil.getJsonObject(json, "userIntentTime"));

        JSONArray array = JsonUtil.getJsonArray(json, "brokerCommandTimes");
        // Cleared first, so loading into an existing instance replaces the command ranges instead
        // of appending to them.
        brokerCommandTimes.clear();
        brokerCommandTimes.addAll(JsonUtil.parseList(TimeRange.class, array));
    }

    void reset() {

    }

    void startSession() {

        sessionTime.stop();
        connectTime.markEnd(false);
        serviceDiscoveryTime.markEnd(false);
        characteristicSetupTime.markEnd(false);
        authenticateTime.markEnd(false);
        openLockTime.markEnd(false);
        disconnectTime.markEnd(false);
        // When no user-intent start was recorded (startTime still 0), the session's start time is
        // copied in, so the user-intent range has a starting point before markEnd is called.
        if (userIntentTime.startTime == 0) {
            userIntentTime.startTime = sessionTime.startTime;
        }
        userIntentTime.markEnd(false);
        // Only the most recent command range is touched here.
        resetBrokerCommandTimer();
    }

    void startAuthenticateTimer() {
        authenticateTime.start();
    }

    void addBrokerCommandTimer() {
        TimeRange timeRange = new TimeRange();
        timeRange.start();
        brokerCommandTimes.add(timeRange);
    }

    void recordCharacteristicSetupAttempt() {
        // Service discovery timing is stopped before setup timing starts, so consecutive record
        // calls mark the phase boundaries.
        serviceDiscoveryTime.stop();
        characteristicSetupAttempts++;
        characteristicSetupTime.start();
    }

    void recordConnectAttempt() {
        connectAttempts++;
        // Passes true only on the first attempt: the first call raises the count to 1 and passes
        // true, and every later call passes false.
        connectTime.markStart(connectAttempts == 1);
    }

    void startDisconnectTimer() {
        disconnectTime.start();
    }

    void startOpenLockTimer() {
        openLockTime.start();
    }

    void recordServiceDiscoveryAttempt() {
        // Connect timing is stopped at the moment discovery timing starts.
        connectTime.stop();
        serviceDiscoveryAttempts++;
        serviceDiscoveryTime.start();
    }

    void startSessionTimer() {
        sessionTime.start();
    }

    void startUserIntentTimer() {
        userIntentTime.start();
    }

    long getTotalTime() {
        // Example: connect 200, discovery 300 and setup 100 give 600 of connection time; two
        // command ranges of 50 and 70 add 120, for a total of 720.
        return getConnectionTime() + getBrokerCommandTime();
    }

    long getBrokerCommandTime() {

        long result = 0L;

        // The unchecked cast relies on the list holding only TimeRange; any other element throws
        // ClassCastException here.
        for (TimeRange range : (ArrayList<TimeRange>) brokerCommandTimes) {
            result += range.getDuration();
        }

        return result;
    }

    @Override
    public JSONObject toJsonObject() {

        JSONObject json = new JSONObject();

        // These keys must match the ones fillFromJson reads, so that a written object loads back
        // into the same fields.
        JsonUtil.put(json, (Object)"sessionTime", (Object)sessionTime.toJsonObject());
        JsonUtil.put(json, (Object)"connectTime", (Object)connectTime.toJsonObject());
        JsonUtil.put(json, (Object)"serviceDiscoveryTime", (Object)serviceDiscoveryTime.toJsonObject());
        JsonUtil.put(json, (Object)"characteristicSetupTime", (Object)characteristicSetupTime.toJsonObject());
        JsonUtil.put(json, (Object)"authenticateTime", (Object)authenticateTime.toJsonObject());
        JsonUtil.put(json, (Object)"openLockTime", (Object)openLockTime.toJsonObject());
        JsonUtil.put(json, (Object)"disconnectTime", (Object)disconnectTime.toJsonObject());
        JsonUtil.put(json, (Object)"userIntentTime", (Object)userIntentTime.toJsonObject());

        JsonUtil.put(json, (Object)"connectAttempts", (Object)Integer.valueOf(connectAttempts));
        JsonUtil.put(json, (Object)"serviceDiscoveryAttempts", (Object)Integer.valueOf(serviceDiscoveryAttempts));
        JsonUtil.put(json, (Object)"characteristicSetupAttempts", (Object)Integer.valueOf(characteristicSetupAttempts));
        JsonUtil.put(json, (Object)"txTotalPackets", (Object)Integer.valueOf(txTotalPackets));
        JsonUtil.put(json, (Object)"txRetryPackets", (Object)Integer.valueOf(txRetryPackets));
        JsonUtil.put(json, (Object)"rxTotalPackets", (Object)Integer.valueOf(rxTotalPackets));

        JsonUtil.put(json, (Object)"txMissedPacketRequestCount", (Object)Integer.valueOf(txMissedPacketRequestCount));
        JsonUtil.put(json, (Object)"rxMissedPacketRequestCount", (Object)Integer.valueOf(rxMissedPacketRequestCount));
        JsonUtil.put(json, (Object)"rxBadChecksumCount", (Object)Integer.valueOf(rxBadChecksumCount));

        // Command ranges are written as a list and read back through parseList into TimeRange
        // objects.
        JsonUtil.putList(json, (Object)"brokerCommandTimes", (List)brokerCommandTimes);

        return json;
    }

    long getConnectionTime() {
        // Covers the three connection phases only; command ranges are added separately in
        // getTotalTime.
        return connectTime.getDuration() +
                serviceDiscoveryTime.getDuration() +
                characteristicSetupTime.getDuration();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole object travels as one JSON string, so any field left out of toJsonObject is
        // lost when parceled.
        dest.writeString(toJsonObject().toString());
    }

    private Metrics(Parcel in) {

        JSONObject json = JsonUtil.parseJsonObject(in.readString());
        // If the string doesn't parse to an object, the instance keeps its defaults: zero
        // counters, fresh ranges and an empty command list.
        if (json != null) {
            fillFromJson(json);
        }
    }
}
