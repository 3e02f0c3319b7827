package app.keystore

import com.assaabloy.mobilekeys.api.ble.OpeningType
import java.nio.ByteBuffer
import java.util.EnumSet

/**
 * Reads the reader profile from an advertisement's manufacturer data (company id, little endian, then the packet);
 * data of another company, or none, gives the profile of the default vendor data.
 */
class VendorDataResolver(defaultVendorData: ByteArray?) {
    private val fallback: AdvertisementPacket = parse(defaultVendorData, null)
        ?: AdvertisementPacket(0, 0, 0, 0, 0, false, false, false, null, null, EnumSet.noneOf(OpeningType::class.java))

    fun resolve(vendorData: ByteArray?): DeviceProfile = DeviceProfile(null, parse(vendorData, fallback) ?: fallback, null, null)

    private fun parse(data: ByteArray?, fallback: AdvertisementPacket?): AdvertisementPacket? {
        if (data == null || data.size < 2) {
            return fallback
        }
        val companyId = ((data[0].toInt() and 0xFF) or ((data[1].toInt() and 0xFF) shl 8)).toShort()
        return AdvertisementPacket.parse(ByteBuffer.wrap(data, 2, data.size - 2).slice(), companyId, fallback)
    }
}
