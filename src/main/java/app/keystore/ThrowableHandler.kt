package app.keystore

object ThrowableHandler : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        handle(error)
    }

    fun handle(error: Throwable) {
        getLog()
    }
}
