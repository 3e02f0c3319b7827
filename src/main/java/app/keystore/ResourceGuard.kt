/*
 * Collects closeables and closes them, newest first, when close() is called; each close is tried
 * even if an earlier one fails, and the first failure met is rethrown at the end.
 */
package app.keystore

import java.io.Closeable

class ResourceGuard : Closeable {

    private val closeables: MutableList<Closeable> = ArrayList()

    override fun close() {
        closeables
                .takeIf { it.isNotEmpty() }
                ?.let {
                    it.asReversed()
                            .fold<Closeable, Throwable?>(null) { error, closeable -> // Close in reverse order
                                try {
                                    closeable.close()
                                    error
                                } catch (closeException: Throwable) {
                                    // Keeps the earliest failure, so later ones are dropped.
                                    error ?: closeException
                                }
                            }
                }
                ?.run { throw this }
    }

    /**
     * Returns the argument, so a resource can be created and registered in one expression.
     */
    fun <T : Closeable> register(closeable: T) = closeable
            .also { closeables.add(closeable) }
}
