package app.keystore

import org.slf4j.LoggerFactory

/** Forgets the bond of a device whose session ended. */
object DeviceDisconnectHandler {
    private val logger = LoggerFactory.getLogger(DeviceDisconnectHandler::class.java)

    @JvmStatic
    fun handle(device: BleDevice?) {
        if (device != null) {
            device.bonded = false
            logger.debug("session with {} ended", device.address())
        }
    }
}
