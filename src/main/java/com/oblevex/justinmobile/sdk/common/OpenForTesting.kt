package com.oblevex.justinmobile.sdk.common

/**
 * Marks classes that tests and advanced users may extend.
 */
@OpenClass
@Target(AnnotationTarget.CLASS)
annotation class OpenForTesting
