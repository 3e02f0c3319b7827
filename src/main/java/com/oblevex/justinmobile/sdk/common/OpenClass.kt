package com.oblevex.justinmobile.sdk.common

import kotlin.annotation.AnnotationTarget

/**
 * Annotation that allows the extension of classes for advanced users.
 */
@Target(AnnotationTarget.ANNOTATION_CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class OpenClass
