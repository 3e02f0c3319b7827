package com.oblevex.justinmobile.obscured

import kotlin.experimental.or
import kotlin.math.ceil
import kotlin.math.ln
import kotlin.math.pow

class BerTlvCodec {
    companion object TlvEncoder {
        /**
         * Mask i selects the i-th group of seven bits of a four-byte big-endian value (bits 0-6,
         * 7-13, 14-20, 21-27). There are only four masks, so intToBytes must give at most four
         * bytes.
         */
        private val bitMasks = listOf(
            byteArrayOf(0x00, 0x00, 0x00, 0x7F),
            byteArrayOf(0x00, 0x00, 0x3F, 0x80.toByte()),
            byteArrayOf(0x00, 0x1F, 0xC0.toByte(), 0x00),
            byteArrayOf(0x0F, 0xE0.toByte(), 0x00, 0x00)
        )

        /**
         * Only the lowest bit of the form value lands in bit 6 (0x20) of the identifier octet.
         */
        private fun formBits(contentType: TagForm): Byte =
            ((contentType.bits shl 5) and 0b100000).toByte()

        /**
         * The class occupies the top two bits of the identifier octet.
         */
        private fun classBits(classTlv: Asn1TagClass): Byte =
            ((classTlv.getClassType().toInt() shl 6) and 0b11000000).toByte()

        /**
         * Expects seven-bit groups with bit 8 free. For example, 03 74 (tag 500) becomes 1F 83 74.
         * Tags up to 30 stay in one octet because 31 (0x1F) marks the extended form.
         */
        private fun encodeTag(tag: ByteArray): ByteArray {
            val tagBytes = trimLeadingZeros(tag)

            // Special case: zero or single low-value tag
            if (tagBytes.isEmpty()) return byteArrayOf(0x00)
            if (tagBytes.size == 1 && tagBytes[0].toInt() <= 30) {
                return byteArrayOf(tagBytes[0])
            }

            // Set continuation bit for all but last byte
            for (i in 0 until tagBytes.size - 1) {
                tagBytes[i] = (tagBytes[i].toInt() or 0x80).toByte()
            }

            // Last byte: clear continuation bit
            tagBytes[tagBytes.size - 1] =
                (tagBytes[tagBytes.size - 1].toInt() and 0x7F).toByte()

            // Prepend multi-byte tag marker
            return 0x1F.toByte().prependByte(tagBytes)
        }

        /**
         * Returns null if any bitwiseOr step returns null. encodeTlv asserts the result with !!.
         */
        private fun encodeTagNumber(tagNumber: Long): ByteArray? {
            with(ByteArrayUtils.instance) {
                val bytes = intToBytes(tagNumber.toInt())
                var result = zeroBytes(bytes.size)
                for (i in bytes.indices) {
                    result = bytes
                        .bitwiseAnd(bitMasks[i])
                        .shiftLeft(i)
                        .bitwiseOr(result)
                        ?: return null
                }
                return result
            }
        }

        /**
         * Class and form bits are ORed into the first octet. This works for both forms because
         * only the low five bits hold the tag or the 0x1F marker.
         */
        private fun encodeTlv(tlv: Tlv): ByteArray {
            val class_ = classBits(tlv.tlvClass)
            val contentType = formBits(tlv.contentType)
            val tagValue = encodeTagNumber(tlv.tagNumber)
            val encodedTag = encodeTag(tagValue!!)
            encodedTag[0] = encodedTag[0] or class_ or contentType
            return encodedTag
        }

        private fun zeroBytes(n: Int): ByteArray {
            val data = ByteArray(n)
            data.fill(0)
            return data
        }

        /**
         * Returns a copy, so encodeTag can modify it in place. Empty or all-zero input gives an
         * empty array, which callers turn into a single 0x00.
         */
        private fun trimLeadingZeros(data: ByteArray): ByteArray {
            val pos = data.indexOfFirst { it != 0x00.toByte() }
            if (pos != -1) {
                return data.copyOfRange(pos, data.size)
            }

            return byteArrayOf()
        }
    }

    /**
     * Concatenates the encodings in list order. An empty list throws UnsupportedOperationException
     * from reduceEx.
     */
    fun encodeAll(tlvs: List<Tlv>): ByteArray {
        return tlvs.map { encodeTlv(it) }.reduceEx()
    }

    fun decode(data: ByteArray): List<Tlv> =
        parseTlvs(data)

    fun decodeFrom(data: ByteArray, initial: Int): List<Tlv> =
        parseTlvs(data, initial)

    /**
     * Output layout is identifier octets, then length octets, then the value bytes unchanged.
     */
    private fun encodeTlv(tlv: Tlv): ByteArray {
        val tagBytes = TlvEncoder.encodeTlv(tlv)
        val lengthBytes = encodeTlvLength(tlv)
        val valueBytes = getValueBytes(tlv)
        val result = TlvEncoder.zeroBytes(tagBytes.size + lengthBytes!!.size + valueBytes.size)
        System.arraycopy(tagBytes, 0, result, 0, tagBytes.size)
        System.arraycopy(lengthBytes, 0, result, tagBytes.size, lengthBytes.size)
        System.arraycopy(valueBytes, 0, result, tagBytes.size + lengthBytes.size, valueBytes.size)
        return result
    }

    private fun getValueBytes(tlv: Tlv): ByteArray =
        tlv.value

    /**
     * Reports false only when offset has reached the end. Malformed input throws from decodeTlv
     * instead.
     */
    private fun tryDecodeTlv(data: ByteArray, offset: Int): Pair<Boolean, Pair<Tlv?, Int>> =
        if (offset >= data.size) {
            Pair(false, Pair(null, 0))
        } else {
            Pair(true, decodeTlv(data, offset))
        }

    /**
     * maxTlvs <= 0 means no limit. Otherwise parsing stops after exactly maxTlvs items or at the
     * end of data.
     */
    fun parseTlvs(data: ByteArray, offset: Int = 0, maxTlvs: Int = -1): List<Tlv> {
        val tlvs = mutableListOf<Tlv>()
        var startIndex = offset

        while (maxTlvs <= 0 || maxTlvs != tlvs.size) {
            val (ok, pair) = tryDecodeTlv(data, startIndex)
            if (!ok) break

            val (tlv, off) = pair
            // Each decode consumes at least the identifier and length octets, so startIndex always
            // advances.
            startIndex += off
            tlvs.add(tlv ?: continue)
        }

        return tlvs
    }

    private fun List<ByteArray>.reduceEx(): ByteArray {
        val iterator = this.iterator()
        if (!iterator.hasNext()) {
            throw UnsupportedOperationException("Empty collection can't be reduced.")
        }
        var accumulator: ByteArray = iterator.next()
        while (iterator.hasNext()) {
            accumulator = accumulator + iterator.next()
        }
        return accumulator
    }

    /**
     * Returns the number of bytes consumed, not the new index. Callers add it to their own offset.
     */
    private fun decodeTlv(byteArray: ByteArray, index: Int): Pair<Tlv, Int> {
        var currentIndex = index

        // Class and form come from the first octet before readTagNumber moves past it.
        val tlvClass = byteArray[currentIndex].parseTagClass()
        val contentType = byteArray[currentIndex].parseTagForm()
        val tag = readTagNumber(byteArray, currentIndex)
        currentIndex = tag.second
        val tagNumber = tag.first.bytesToLong()
        val length = readLength(byteArray, currentIndex)
        currentIndex = length.second
        val value = readValue(byteArray, bytesToLength(length.first), currentIndex)
        currentIndex = value.second

        val tlv = Tlv(
            tlvClass = tlvClass,
            contentType = contentType,
            tagNumber = tagNumber,
            value = value.first
        )

        return Pair(tlv, currentIndex - index)
    }

    /**
     * 8.1.2.4.1 If bit 8 of the first octet of the length octets is zero, the length octets encode the length (0 to 127)
     * as an unsigned binary number using one octet.
     * This is the definite short form.
     *
     * 8.1.2.4.2 If bit 8 of the first octet of the length octets is one, the subsequent bits (7 to 1) encode the number
     * (n, 0 to 127) of subsequent length octets as an unsigned binary number using n octets.
     * This is the definite long form. In the long form, it is legal to encode the length with more length
     * octets than necessary.
     */
    private fun encodeLength(length: ByteArray): ByteArray? {
        val intLen = trimLeadingZeros(length)
        if (intLen.isEmpty())
            return byteArrayOf(0x00)

        // Byte.toUInt sign-extends, so 0x80..0xFF compare as very large values and take the long
        // form. For example, length bytes 01 2C (300) encode as 82 01 2C.
        return if (intLen.size == 1 && intLen[0].toUInt() < 128u) {
            // Definite short
            byteArrayOf(intLen[0])
        } else {
            // Definite long
            val lengthLength = intLen.size
            with(ByteArrayUtils.instance) {
                byteArrayOf(0x80.toByte() or lengthLength.toByte()).concat(intLen)
            }
        }
    }

    private fun encodeTlvLength(tlv: Tlv): ByteArray? =
        encodeLength(encodeLengthValue(tlv.value.size))

    private fun encodeLengthValue(length: Int): ByteArray =
        ByteArrayUtils.instance.intToBytes(length)

    private fun Byte.parseTagClass(): Asn1TagClass {
        // Masked to two bits, so the else branch cannot be reached.
        val tagClass = ((this.toInt() shr 6) and 0b11)
        return when (tagClass) {
            0 -> Asn1TagClass.Universal
            1 -> Asn1TagClass.Application
            2 -> Asn1TagClass.ContextSpecific
            3 -> Asn1TagClass.Private
            else -> throw IllegalArgumentException("this should never happen.")
        }
    }

    private fun ByteArray.bytesToLong(): Long = with(ByteArrayUtils.instance) {
        var sourceArray0: ByteArray? = ByteArray(this@bytesToLong.size)

        var destShift = this@bytesToLong.size - 1
        for (i in this@bytesToLong.indices) {
            val sourceArray1Temp = ByteArray(this@bytesToLong.size)
            sourceArray1Temp[destShift] = this@bytesToLong[destShift]
            sourceArray0 = sourceArray0?.let { sourceArray1Temp.shiftRight(i).bitwiseOr(it) }
            destShift--
        }
        val powerValue = nextPowerOfTwo(sourceArray0!!.size)
        val paddingSize = (powerValue) - sourceArray0.size
        if (paddingSize > 0) {
            val paddedArray = ByteArray(sourceArray0.size + paddingSize)
            System.arraycopy(sourceArray0, 0, paddedArray, paddingSize, sourceArray0.size)
            sourceArray0 = paddedArray
        }
        sourceArray0.bigEndianToLong()
    }

    private fun Byte.parseTagForm(): TagForm {
        return if (((this.toInt() shr 5) and 0b1) == 0) TagForm.Primitive else TagForm.Constructed
    }

    // 8.1.2.3 When the tag number is greater than 30, the identifier octets is composed of a leading octet followed by
    // one or more subsequent octets. The leading octet is as described in 8.1.2.2,
    // except that bits 1 to 5 are all set to one (TAG NUMBER = 31, binary 11111) to identify the presence of subsequent octets.
    // Bit 8 of each subsequent octet is set to one unless it is the last subsequent octet. Bits 7 to 1 are encoded to
    // represent the binary number of the tag as an unsigned integer with bit 7 as the most significant bit.
    // This is called the extended form.
    private fun readTagNumber(byteArray: ByteArray, offset: Int): Pair<ByteArray, Int> {
        // Returns the raw seven-bit groups, unpacked, plus the index after the identifier. The
        // first read needs no check because tryDecodeTlv guarantees offset < size.
        var index = offset
        // The lowest 5 bits of the first byte
        val tagNumberFirstByte = (byteArray[index++].toInt() and 0x1F).toByte()
        if (tagNumberFirstByte != 0x1F.toByte()) return Pair(byteArrayOf(tagNumberFirstByte), index)

        val tagNumber = mutableListOf<Byte>()
        do{
            require(index < byteArray.size) { "Truncated TLV tag." }
            // Bit 8 of each subsequent octet is set to one unless it is the last subsequent octet.
            // The other bits seven to one are part of the tag number
            tagNumber.add((byteArray[index].toInt() and 0x7F).toByte())
        } while (((byteArray[index++].toInt() shr 7) and 0x1 == 1))

        return Pair(ByteArray(tagNumber.size) { i -> tagNumber[i] }, index)
    }

    // 8.1.3.3 If bit 8 of the first byte is one, bits seven to one denote the number,
    // N, of subsequent octets signal the total number of octets containing additional length information. These following N
    // octets define the actual length of the data.
    // This representation is called the long form.
    private fun readLength(byteArray: ByteArray, offset: Int): Pair<ByteArray, Int> {
        var index = offset
        require(index < byteArray.size) { "Truncated TLV length." }
        // Short form returns the length itself as one byte. Long form returns the n raw length
        // octets.
        val length = byteArray[index++].toInt()
        // Bits seven to one denote the number (N) of subsequent octets signal the total number of octets containing additional length information.
        val numLenBytes = (length and 0x7F).toByte()

        // 8.1.3.4 If bit 8 of the first byte is zero, bits seven to one denote the total length (between 0 and 127, inclusive) of the contents octets
        if ((length and 0x80) == 0)
            return Pair(byteArrayOf(numLenBytes), index)

        // Rejects an n that claims more length octets than remain.
        require(numLenBytes.toInt() <= byteArray.size - index) { "Truncated TLV length." }
        val lengthBytes = ByteArray(numLenBytes.toInt())
        for (i in lengthBytes.indices) {
            lengthBytes[i] = byteArray[index++]
        }

        return Pair(lengthBytes, index)
    }

    /**
     * Left-pads to a power-of-two size before bigEndianToLong. For example, 01 00 00 becomes 00 01
     * 00 00, which is 65536.
     */
    private fun bytesToLength(length: ByteArray): Long {
        var lengthBytes = length
        val powerValue = nextPowerOfTwo(lengthBytes.size)
        val paddingSize = (powerValue) - lengthBytes.size
        if (paddingSize > 0) {
            val paddedArray = ByteArray(lengthBytes.size + paddingSize)
            System.arraycopy(lengthBytes, 0, paddedArray, paddingSize, lengthBytes.size)
            lengthBytes = paddedArray
        }
        val value = with(ByteArrayUtils.instance) { lengthBytes.bigEndianToLong() }
        return value
    }

    /**
     * Examples: 1 gives 1, 3 gives 4, 5 gives 8.
     */
    private fun nextPowerOfTwo(n: Int): Int =
        2.0.pow(ceil(ln(n.toDouble()) / ln(2.0))).toInt()

    private fun readValue(byteArray: ByteArray, length: Long, offset: Int): Pair<ByteArray, Int> {

        // This check also makes length.toInt() below exact, since length cannot exceed size -
        // offset.
        require(offset in 0..byteArray.size && length >= 0 && length <= (byteArray.size - offset).toLong()) {
            "TLV length exceeds available data."
        }
        val end = length.toInt() + offset
        val value = byteArray.copyOfRange(offset, end)

        // Returns the end index, unlike decodeTlv, which returns a byte count.
        return Pair(value, end)
    }
}
