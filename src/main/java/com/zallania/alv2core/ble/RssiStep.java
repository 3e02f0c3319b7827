/*
 * Progress of RssiHandler; the completion of the SET_RSSI send ends the connection.
 */
package com.zallania.alv2core.ble;

/*
 * RSSI設定用のStateクラス
 */

enum RssiStep {
    KEY_EX_REQ,
    SET_RSSI,
}
