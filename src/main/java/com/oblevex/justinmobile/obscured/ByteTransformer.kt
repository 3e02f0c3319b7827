package com.oblevex.justinmobile.obscured

/**
 * Transforms a block of bytes.
 */
internal interface ByteTransformer {

    /**
     * Transforms the given [input].
     *
     * @param input The data to transform.
     * @return The transformed data.
     */
    fun transform(input: ByteArray): ByteArray
}
