package app.keystore

import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.ble.Reader

/** The readers the SDK knows, as the BLE peripheral looks them up. */
object ReaderStore {
    /** Gives the readers of the current scan configuration. */
    interface BleOpeningLog {
        fun finder(): Finder? {
            val api = MobileKeysApi.getInstance()
            if (!api.isInitialized) {
                return null
            }
            val readers = api.readerConnectionController.listReaders()
            return object : Finder {
                override fun readers(): List<Reader>? = readers

                // The API's reader shows its name only; a reader is found by it.
                override fun findReader(address: String): Reader? = readers.firstOrNull { it.name == address }
            }
        }
    }

    interface Finder {
        fun readers(): List<Reader>?

        fun findReader(address: String): Reader?
    }
}
