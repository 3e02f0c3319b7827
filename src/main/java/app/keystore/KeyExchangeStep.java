package app.keystore;

/** Steps of a BLE key exchange, each with its own timeout. */
public enum KeyExchangeStep {
    SEND_REQUEST("send request"),
    SEND_RESPONSE("send response"),
    RECEIVE_ACK("receive acknowledgement"),
    CONFIRM("confirm");

    public final String label;

    KeyExchangeStep(String label) {
        this.label = label;
    }
}
