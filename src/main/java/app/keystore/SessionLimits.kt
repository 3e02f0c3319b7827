package app.keystore

class SessionLimits {
    private companion object {
        /** Acquire window in milliseconds (20s). */
        private const val ACQUIRE_WINDOW_MS = 20_000L
    }
}
