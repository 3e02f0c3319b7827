/*
 * When invoked, hands a RouteTask to whatever the holder yields, if anything, then always clears
 * the running flag.
 */
package app.keystore

class FallbackLambda(@JvmField val holder: RouteHolder) : () -> Unit {
    override fun invoke() { runFallback() }
    fun runFallback() {
        RouteHolder.takeTask(holder)?.let { it.submit(RouteTask(it)) }
        RouteHolder.runningProperty.set(false)
    }
}
