package app.keystore

interface SessionState2 {
    fun withDefaults(): SessionParameters
}
