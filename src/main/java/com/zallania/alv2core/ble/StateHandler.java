/*
 * Callbacks for a connection-phase handler. Subclasses must handle connect and key exchange; every
 * other event does nothing unless overridden. Subclasses use the int argument as the received
 * length.
 */
package com.zallania.alv2core.ble;

/*
 * 鍵交換処理用のStateクラス
 */

public abstract class StateHandler {
    public abstract void onConnected();

    public void onTxEnd() {
    };

    public void onAuthResponse(byte[] data, int offset) {
    };

    public void onAudit(byte[] data, int offset) {
    };

    public abstract void onKeyExchange(byte[] data, int offset);

    public void onKeyLoad(byte[] data, int offset) {
    };

    public void onKeyData(byte[] data, int offset) {
    };

    public void onAttData(byte[] data, int offset) {
    };
}
