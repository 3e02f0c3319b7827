/*
 * Lists four protocol version constants, two named for NFC and two for BLE.
 */
package com.oblevex.justinmobile.obscured

/**
 * Protocol Version model
 *
 */
enum class ProtocolVersion {
  VERSION_NFC_1,
  VERSION_NFC_2,
  VERSION_BLE_1,
  VERSION_BLE_2
}
