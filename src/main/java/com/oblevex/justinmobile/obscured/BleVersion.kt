/*
 * Two-valued enum naming a BLE version; no behaviour is attached to either constant.
 */
package com.oblevex.justinmobile.obscured

enum class BleVersion {
    
    VERSION_BLE_1,
    VERSION_BLE_2
}
