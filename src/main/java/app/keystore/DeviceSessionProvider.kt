package app.keystore

/** Hears about the peripheral's client sessions and the frames they exchange. */
interface DeviceSessionProvider : ByteSink {
    fun onSessionStarted()

    fun onSessionStopped()
}
