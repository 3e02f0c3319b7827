package app.keystore

import com.assaabloy.mobilekeys.api.ble.Reader

/** A reader known only from the BLE session it opened. */
class VirtualReader(address: String, name: String?, val session: ReaderSession) : Reader(address, name)
