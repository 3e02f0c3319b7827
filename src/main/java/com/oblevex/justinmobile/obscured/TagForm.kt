package com.oblevex.justinmobile.obscured

/**
 * Form of a BER-TLV: primitive value or constructed (nested TLVs); [bits] is bit 6 of the identifier octet.
 */
enum class TagForm(val bits: Int) {
    Primitive(0),
    Constructed(1)
}
