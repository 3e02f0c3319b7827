package com.oblevex.justinmobile.obscured

import java.math.BigInteger

/**
 * Text encodings of binary data.
 */
object Encodings {
    private const val BASE62 = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"

    /** [data] read as an unsigned big-endian number, written in base 62. */
    fun toBase62(data: ByteArray): String {
        var number = BigInteger(1, data)
        if (number.signum() == 0) return "0"
        val base = BigInteger.valueOf(62)
        val sb = StringBuilder()
        while (number.signum() > 0) {
            val (q, r) = number.divideAndRemainder(base)
            sb.append(BASE62[r.toInt()])
            number = q
        }
        return sb.reverse().toString()
    }
}
