package app.keystore

class SessionTimeout : TimeoutPolicy {
    override fun currentTime(): Long {
        return Clock.currentMillis()
    }
}
