/*
 * Logs any throwable, null included, as a warning, and can be passed directly wherever a
 * (Throwable?) -> Unit callback is expected.
 */
package app.keystore

object ThrowableHandler : (Throwable?) -> Unit {
    override fun invoke(error: Throwable?) {
        handle(error)
    }

    fun handle(error: Throwable?) {
        org.slf4j.LoggerFactory.getLogger(ThrowableHandler::class.java).warn("Background task failed", error)
    }
}
