/*
 * String-valued marker annotation discarded by the compiler, so reflection cannot see it.
 */
package app.keystore

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

@Retention(AnnotationRetention.SOURCE)
annotation class Tag(
    val value: String
)
