/*
 * Keeps scan records keyed by address in a synchronized insertion-ordered map, building new ones
 * with the subclass's record() and handing every reported state through refresh(). update()
 * creates or reuses an entry, applies the scan, counts entries with the extended flag and fires
 * session and connection events. removeExpired is passed to PeripheralExpiry as its callback and
 * drops entries not seen within the scan timeout.
 */
package app.keystore

import java.util.Collections
import org.slf4j.LoggerFactory

abstract class DeviceCache<T : DeviceRecord>(
    private val environment: ScanEnvironment,
    serviceConfig: BleDeviceHandle,
    private val connectionListener: ConnectionListener,
    private val sessionEvents: SessionEvents,
) {
    private val logger = LoggerFactory.getLogger(DeviceCache::class.java)
    private val cache = Collections.synchronizedMap(LinkedHashMap<String, T>())
    private val expiry = PeripheralExpiry(cache, ::removeExpired)
    private val timer = CountdownTimer<Long>(serviceConfig, expiry, environment.scanCleanupInterval())
    private val vendorResolver = VendorDataResolver(environment.defaultAdvertisementVendorData())

    // Number of cached records whose extended flag is set.
    private var activeCount = 0

    /**
     * Returns a new sorted list rather than a view of the map.
     */
    fun records(): List<T> =
        cache.values.sortedWith(RecordComparator())

    open fun clear() {
        cache.clear()
        activeCount = 0
    }

    /**
     * Case-insensitive linear search, whereas update looks up by exact key, so addresses differing
     * only in case are found here but cached separately.
     */
    fun findByAddress(address: String): T? =
        cache.values.firstOrNull { it.address().equals(address, ignoreCase = true) }

    fun update(record: ScanRecordEntry): T {
        val wasEmpty = cache.isEmpty()
        val address = record.address()
        val vendorProfile = vendorResolver.resolve(record.vendorData())
        val entry = cache[address]
        val isNew = entry == null
        // A new entry is counted from its created advertisement; an existing one compares its
        // stored flag with the resolved profile, e.g. false then true raises activeCount from 0 to
        // 1.
        val cached = if (entry == null) {
            val created = record(address, vendorProfile)
            if (created.scan().advertisement().isExtendedFlag()) {
                activeCount++
            }
            cache[address] = created
            created
        } else {
            val wasExtended = entry.scan().advertisement().isExtendedFlag()
            val isExtended = vendorProfile.profile.isExtendedFlag()
            if (wasExtended != isExtended) {
                if (isExtended) activeCount++
                else if (wasExtended) activeCount--
            }
            entry
        }
        cached.applyScan(record, vendorProfile, environment.rssiSensitivity())
        // Fires only for the first record after the map was empty.
        if (wasEmpty) {
            sessionEvents.onStop()
        }
        // Runs on every update: onStart while any extended entry remains, otherwise onPause.
        if (activeCount > 0) {
            sessionEvents.onStart()
        } else {
            sessionEvents.onPause()
        }
        val state = refresh(cached)
        if (isNew) {
            connectionListener.onConnected(state)
        } else {
            connectionListener.onConnecting(state)
        }
        return state
    }

    open fun stop() {
        timer.cancel()
        restartTimer()
    }

    abstract fun record(address: String, vendorProfile: DeviceProfile): T

    abstract fun refresh(cached: T): T

    fun removeExpired(timestamp: Long) {
        val wasEmpty = cache.isEmpty()
        // Example: timestamp 10000 and timeout 3000 give cutoff 7000, so a record last seen at
        // 6999 is removed and one at 7000 stays.
        val cutoff = timestamp - environment.scanTimeout()
        cache.entries.removeAll { (_, cached) ->
            val shouldRemove = cutoff > cached.timestamps().lastSeen()
            if (shouldRemove) {
                val wasExtended = cached.scan().advertisement().isExtendedFlag()
                if (wasExtended) {
                    activeCount--
                    if (activeCount < 1) {
                        sessionEvents.onPause()
                    }
                }
                val state = refresh(cached)
                connectionListener.onDisconnected(state)
            }
            shouldRemove
        }
        // onResume fires only when this sweep emptied a map that had entries.
        if (cache.isEmpty() && !wasEmpty) {
            sessionEvents.onResume()
        }
    }

    /**
     * Unlike stop, the timer is not restarted here.
     */
    open fun pause() {
        timer.cancel()
    }

    private fun restartTimer() {
        timer.restart()
    }
}
