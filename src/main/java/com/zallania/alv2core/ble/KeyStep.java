/*
 * Steps AuthHandler records as its last request; onTxEnd acts only on KEY_ATT_DATA and KEY_SAVE.
 */
package com.zallania.alv2core.ble;

/*
 * 鍵交換処理用のStateクラス
 */

enum KeyStep {
    KEY_LOAD_REQ,
    KEY_EX_REQ,
    KEY_ATT_DATA,
    KEY_DATA,
    AUDIT_RES,
    KEY_SAVE
}
