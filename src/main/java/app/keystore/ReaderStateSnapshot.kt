package app.keystore

/** Outcome of the last reader-state migration: whether the state was saved, and when. */
data class ReaderStateSnapshot(val saved: Boolean, val timestampMillis: Long)
