/*
 * Reads an ISO 7816-4 SELECT by AID command and tells which protocol stack version it announces
 * through the last two AID bytes. determineStackVersion is the public entry point. It runs the
 * strict header and length checks in detectStackVersion and turns any exception into STACK_UNKNOWN
 * with an error log, so malformed input yields a value rather than an exception.
 */
package com.oblevex.justinmobile.obscured

import com.oblevex.justinmobile.sdk.util.commons.util.logger.LoggerFactory

class StackVersionDetector
{
    private val selectInstruction = 0xA4.toByte()
    private val classByte = 0x00.toByte()
    private val logger = LoggerFactory.getLogger(StackVersionDetector::class.java)

    /**
     * Detects the stack version provided on the data frame analyzing the Select AID command
     * properties to detect the received stack version. If unknown, then returns STACK_UNKNOWN
     */
    private fun detectStackVersion(input: ByteArray): StackVersion {

        // Five bytes cover CLA, INS, P1, P2 and Lc; anything shorter cannot hold a SELECT header.
        if (input.size < 5) // missing header or Lc byte
            throw RuntimeException("Invalid ISO-7816-4 packet length")

        if (input[0] != classByte)
            throw RuntimeException("Invalid ISO-7816-4 SELECT_AID packet")

        // INS (Select by AID instruction)
        if (input[1] != selectInstruction)
            throw RuntimeException("Invalid ISO-7816-4 SELECT_AID packet")

        // P1 (Selection option)
        if (input[2] != 0x04.toByte())
            throw RuntimeException("Invalid ISO-7816-4 SELECT_AID P1 byte")

        // P2 (Selection option)
        if (input[3] != 0x00.toByte())
            throw RuntimeException("Invalid ISO-7816-4 SELECT_AID P2 byte")

        val aidLengthByte = input[4]
        // Masking reads Lc as unsigned, so 0xFF is 255 rather than -1.
        val aidLength = aidLengthByte.toInt() and 0xFF

        if (aidLength < 1)
            throw RuntimeException("Invalid ISO-7816-4 SELECT_AID Lc byte")

        // The frame must be exactly the header plus the AID, with no trailing Le byte; for
        // example, Lc 7 requires 12 bytes.
        if (input.size != 5 + aidLength)
            throw RuntimeException("Invalid ISO-7816-4 SELECT_AID packet length")

        // With aidLength of at least 1 the frame holds at least 6 bytes, so taking the last two is
        // in range; for a one-byte AID the suffix includes the Lc byte.
        val versionSuffix = getVersionSuffix(input)

        // The version strings are hex-decoded and compared byte by byte; a suffix that matches
        // neither falls through to STACK_UNKNOWN.
        if (versionSuffix.contentEquals(HexCodec.decode(StackVersion.STACK_0100.version)))
        {
            logger.debug("Select stack version is 0100")
            return StackVersion.STACK_0100
        }
        else if (versionSuffix.contentEquals(HexCodec.decode(StackVersion.STACK_0200.version)))
        {
            logger.debug("Select stack version is 0200")
            return StackVersion.STACK_0200
        }
        logger.debug("Unknown stack version announced: " + ByteArrayUtils.toHex(versionSuffix))
        return StackVersion.STACK_UNKNOWN
    }

    fun determineStackVersion(input: ByteArray): StackVersion
    {
        return try
        {
            detectStackVersion(input)
        }
        catch (e: Exception)
        {
            logger.error("Error determining stack version: ${e.localizedMessage}")
            StackVersion.STACK_UNKNOWN
        }
    }

    private fun getVersionSuffix(aid: ByteArray): ByteArray
    {
        val suffix = ByteArray(2)
        // Copies the final two bytes of the frame, which end the AID.
        System.arraycopy(aid, aid.size - 2, suffix, 0, 2)
        return suffix
    }
}
