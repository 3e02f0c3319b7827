/*
 * Direction flag that Alv2Key passes to Utility.crypt for its key blocks.
 */
package com.zallania.alv2core.ble;

public enum CryptMode {
    /** 暗号化実行 */
    Encrypt,
    /** 復号化実行 */
    Decrypt,
}
