/*
 * Maps the four ASN.1 tag classes to their numeric class values 0 through 3.
 */
package com.oblevex.justinmobile.obscured

enum class Asn1TagClass(private val classType: Byte) {
    Universal(0),
    Application(1),
    ContextSpecific(2),
    Private(3);

    fun getClassType(): Byte = classType
}
