package app.keystore

/** Orders device records by when they were last seen, latest first. */
class RecordComparator<T : DeviceRecord> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(b.timestamps().lastSeen(), a.timestamps().lastSeen())
}
