package com.oblevex.justinmobile.obscured

/**
 * One tag-length-value element. The length is always derived from value.size, so it can never
 * disagree with the stored value.
 */
class Tlv(
    /**
     * The tag class.
     */
    val tlvClass: Asn1TagClass,
    /**
     * The content type of the TLV, meaning how to interpret the value octets.
     */
    val contentType: TagForm,
    /**
     * The tag number.
     */
    val tagNumber: Long,
    /**
     * The value of the TLV.
     */
    val value: ByteArray,
) {
    /**
     * The length of the value in octets
     */
    val valueLength: Int
        get() = value.size

    /**
     * Creates a new private primitive TLV object with the given tag number and value
     */
    constructor(tagNumber: Long, value: ByteArray) :
        this(
            tlvClass = Asn1TagClass.Private,
            contentType = TagForm.Primitive,
            tagNumber = tagNumber,
            value = value,
        )
}
