package com.oblevex.justinmobile.obscured

import com.oblevex.justinmobile.sdk.model.JustinResult

typealias ProcessResponse = AuditPayloadBuilder

/**
 * Content of the audit tag: the operation result byte followed by the audit records (BER-TLV) of the lock.
 */
class AuditPayloadBuilder(data: ByteArray) {
    private val payload: ByteArray = data.copyOf()

    /** The operation result (0xFF when the lock reported none). */
    val opResult: Int
        get() = if (payload.isEmpty()) 0xFF else payload[0].toInt() and 0xFF

    /** The result reported to the user: operation result and audit records as hex. */
    val response: JustinResult
        get() = JustinResult(
            opResult,
            if (payload.size > 1) payload.copyOfRange(1, payload.size).bytesToHexString() else null
        )

    /** The audit tag data. */
    fun build(): ByteArray = payload.copyOf()
}
