package app.keystore

/**
 * Function that always returns `false`.
 */
object FalseSupplier : () -> Boolean {
    override fun invoke() = false
}
