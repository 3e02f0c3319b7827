/*
 * Runs a packet security layer in front of protocolLayer. process takes one incoming packet and
 * decrypts it when header bit 0x02 is set, then checks and removes its padding and CRC. It either
 * handles a session control message itself or passes the payload to protocolLayer.processCommand
 * and wraps the reply the same way. A three-state graph (READY, AUTH_STEP_1, IN_SESSION) gates the
 * control messages, so a session must be opened by a plain step 1 and then an encrypted step 2
 * before encrypted data is accepted. AES-CBC state lives in sessionKey and iv, and every encrypted
 * packet in either direction moves iv to its last cipher block, so packets must be processed in
 * the exact order they were exchanged.
 */
package com.oblevex.justinmobile.obscured

import com.oblevex.justinmobile.sdk.util.commons.util.logger.ILogger
import com.oblevex.justinmobile.sdk.util.commons.util.logger.LoggerFactory

import java.security.SecureRandom

import kotlin.experimental.and

internal class CommandDispatcher(justinManager: ProtocolLayer) {
    
    // region Constants -----------------------------------------------------------------------------
    private companion object Constants {
        
        /**
         * Control opcodes are read from byte 1 of a control packet's content, with byte 0 being
         * the header. handleControl branches on them and rejects any other value.
         */
        const val CONTROL_ERROR = 0x00.toByte()
        const val CONTROL_OPEN_STEP_1 = 0x01.toByte()
        const val CONTROL_OPEN_STEP_2 = 0x02.toByte()
        const val CONTROL_SET_KEY = 0x03.toByte()
        const val CONTROL_OP_4 = 0x04.toByte()
        
        
        /**
         * Header bit 0 set marks a control packet; isPlain separately tests bit 0x02 for
         * encryption.
         */
        const val CONTROL_FLAG = 0x01.toByte()
        /**
         * Header sent on each encrypted control reply, with both the control bit and the encrypted
         * bit set.
         */
        const val HEADER_MASK = 0x03.toByte()
    }
    // endregion
    
    private enum class SspState : StateName {
        
        /**
         * READY lasts until step 1 succeeds, AUTH_STEP_1 lies between the two handshake steps, and
         * IN_SESSION follows a verified step 2. Encrypted application data and SET_KEY both need
         * IN_SESSION.
         */
        READY,
        AUTH_STEP_1,
        IN_SESSION;
        
        override fun describe(): String {
            return this.toString();
        }
    }
    
    private enum class SspEvent : EventId {
        /**
         * Events fired into stateGraph; OpenSessError is only fired by resetOpenSession, and only
         * from AUTH_STEP_1.
         */
        OpenSessStep1,
        OpenSessCompleted,
        OpenSessError;
        
        override fun describe(): String {
            return this.toString()
        }
    }
    private val logger: ILogger = LoggerFactory.getLogger(CommandDispatcher::class.java)
    /**
     * Created once in buildStateGraph; sessionContext.state holds the current SspState that every
     * handler checks.
     */
    private var stateGraph: FlowGraph<SessionContext>? = null
    private var sessionContext: SessionContext? = null
    /**
     * AES key for both directions. It is null until step 1 copies protocolLayer.sessionKey,
     * replaced after step 2 by bytes of randomA and randomB, and overwritten in place by SET_KEY.
     */
    private var sessionKey: ByteArray? = null
    /**
     * randomA arrives from the peer in step 2; randomB is generated here in step 1 and must come
     * back rotated in step 2.
     */
    private var randomA: ByteArray? = null
    private var randomB: ByteArray? = null
    var protocolLayer: ProtocolLayer = justinManager
    /**
     * CBC chaining value carried across packets. It starts as 16 zero bytes, and after each
     * encrypted packet, sent or received, it becomes that packet's last 16 cipher bytes.
     */
    private val iv: ByteArray = ByteArray(16)
    /**
     * Public and mutable, so the source of randomB can be replaced.
     */
    var secureRandom: SecureRandom = SecureRandom()
    
    
    /**
     * The graph is built and started here, before any packet can arrive, so sessionContext is
     * non-null in every handler.
     */
    init {
        logger.debug("Initializing Salto Security Protocol layer")
        buildStateGraph()
        iv.fill(0x00)
        logger.debug("Salto Security Protocol layer initialized")
    }
    
    /**
     * Bit 0x02 of the header marks an encrypted packet; for example, header 0x03 is encrypted
     * control and 0x01 is plain control.
     */
    private fun isPlain(input: ByteArray): Boolean {
        return input[0] and 0x02.toByte() != 0x02.toByte()
    }
    
    /**
     * Only rolls back a half-open handshake. In READY or IN_SESSION an error leaves the state as
     * it is, and a failure to fire the event is logged, not thrown.
     */
    private fun resetOpenSession() {
        if (sessionContext!!.state == SspState.AUTH_STEP_1) {
            try {
                stateGraph!!.fire(SspEvent.OpenSessError, sessionContext!!)
            } catch (e: Exception) {
                logger.error("SSP layer, cannot reset open session state")
            }
        }
    }
    
    /**
     * Decrypts everything after the header byte with the current key and iv, and returns the
     * header followed by the plaintext, padding and CRC still included. iv moves to the last
     * received cipher block only after decryption succeeds, so a packet that fails to decrypt
     * leaves the chain unchanged.
     */
    private fun decrypt(raw: ByteArray): ByteArray {
        val data = ByteArray(raw.size - 1)
        System.arraycopy(raw, 1, data, 0, raw.size-1)
        
        val res: ByteArray
        try {
            val decrypted = decryptData(data)
            res = ByteArray(raw.size)
            res[0] = raw[0]
            System.arraycopy(decrypted, 0, res, 1, decrypted.size)
        } catch (e: Exception) {
            throw ProtocolException("SSP Error - Cannot decrypt package")
        }
        
        System.arraycopy(raw, raw.size-16, iv, 0, 16)
        
        return res
    }
    
    /**
     * Uses CBC without padding, so callers pass data already run through padBlock. The caller, not
     * this method, then moves iv to the output's last block.
     */
    private fun encrypt(data: ByteArray?): ByteArray {
        try {
            return (AesCipher.encrypt(data!!, sessionKey, iv, AesCipher.Mode.CBC, AesCipher.Padding.NoPadding))
        } catch (e: Exception) {
            throw ProtocolException("SSP Error - encrypt error")
        }
    }
    
    /**
     * Public entry to the same padding that handleControl and handlePacket apply.
     */
    fun pad(originalData: ByteArray?): ByteArray {
        return padBlock(originalData)
    }
    
    /**
     * Appends 0x80 and then zeros up to the next multiple of 16; for example, 19 bytes become 32
     * with 0x80 at index 19. A block-aligned input instead gets a further 16-byte block starting
     * with 0x80, joined on by combineWith, so the marker is present in both cases.
     */
    private fun padBlock(originalData: ByteArray?): ByteArray {
        if (originalData!!.size % 16 != 0) {
            val padding = 16 - originalData.size % 16
            val padded = ByteArray(originalData.size + padding)
            padded.fill(0x00)
            System.arraycopy(originalData, 0, padded, 0, originalData.size)
            padded[originalData.size] = 0x80.toByte()
            return padded
        }
        
        val padding = ByteArray(16)
        padding.fill(0x00)
        padding[0] = 0x80.toByte()
        return originalData.combineWith(padding)!!
    }
    
    /**
     * Removes the two trailing CRC bytes that verifyCrc checked, leaving the header plus the
     * payload.
     */
    private fun dropCrc(data: ByteArray): ByteArray {
        val content = ByteArray(data.size - 2)
        System.arraycopy(data, 0, content, 0, data.size - 2)
        return content
    }
    
    /**
     * Undoes padBlock: it skips trailing zero bytes, then drops one 0x80 if it is the last
     * non-zero byte. For example, [0x05, 0x80, 0x00, 0x00] gives [0x05]; with no 0x80 present,
     * only the zeros are removed.
     */
    private fun stripPadding(originalData: ByteArray): ByteArray {
        var index = originalData.size - 1
        while (index >= 0 && originalData[index] == 0x00.toByte()) {
            index--
        }
        
        if (originalData[index] == 0x80.toByte()) {
            index--
        }
        
        return originalData.copyOf(++index)
    }
    
    /**
     * Handles one incoming packet and returns the packet to send back; protocol failures surface
     * as ProtocolException.
     */
    fun process(input: ByteArray): ByteArray {
        logger.debug("SSP layer, treating packet: " + ByteArrayUtils.toHex(input))
        
        // A packet needs at least a header byte plus an opcode or payload byte.
        if (input.size < 2) {
            throw ProtocolException("SSP Error - Invalid SSP packet size")
        }
        
        val plainPkg = isPlain(input)
        val res: ByteArray
        val encryptedPkg = !plainPkg
        val contentWithHeader: ByteArray
        
        if (!plainPkg) {
            // Decryption or CRC errors reset a half-done handshake to READY before being rethrown.
            val decryptedWithCrc = try {
                stripPadding(decrypt(input))
            } catch (e: Exception) {
                resetOpenSession()
                throw e
            }
            // The CRC covers the plaintext after the header, excluding the padding and the CRC
            // itself.
            if (!verifyCrc(decryptedWithCrc)) {
                resetOpenSession()
                throw ProtocolException("SSP Error - Invalid CRC")
            }
            
            contentWithHeader = dropCrc(decryptedWithCrc)
        } else {
            // Plain packets carry no CRC or padding and are passed on unchanged.
            contentWithHeader = input
        }
        
        
        // The control bit picks the handler. The encrypted flag is passed on so each handler can
        // check whether encryption was required or forbidden.
        res = if (isControlPacket(contentWithHeader)) {
            handleControl(contentWithHeader, encryptedPkg)
        } else {
            handlePacket(contentWithHeader, encryptedPkg)
        }
        logger.debug("SSP layer, responding packet: " + ByteArrayUtils.toHex(res))
        
        return res
    }
    
    /**
     * Application data: the header byte is removed, the rest goes to protocolLayer.processCommand
     * with the encrypted flag, and the reply is sent back under the same header byte.
     */
    private fun handlePacket(input: ByteArray, encrypted: Boolean): ByteArray {
        // Encrypted data is refused until the handshake has reached IN_SESSION.
        if(encrypted && sessionContext!!.state != SspState.IN_SESSION) {
            throw ProtocolException("SSP Error - Encrypted data received without a session in progress")
        }
        
        if(encrypted) {
            val header0 = input[0]
            
            val excluded = ByteArray(input.size - 1)
            System.arraycopy(input, 1, excluded, 0, input.size-1)
            
            val response = protocolLayer.processCommand(excluded, true)
            
            // The encrypted reply is built as response, CRC, 0x80 padding, then AES-CBC. For
            // example, a 10-byte response becomes 12 bytes, then 16 cipher bytes, then 17 with the
            // header.
            val responseWithCrc = ByteArray(response.size + 2)
            System.arraycopy(response, 0, responseWithCrc, 0, response.size)
            val crc = crc16(response)
            System.arraycopy(crc, 0, responseWithCrc, response.size, crc.size)
            
            val padded = padBlock(responseWithCrc)
            
            val encrypted = encrypt(padded)
            // The next packet in either direction chains from this reply's last cipher block.
            System.arraycopy(encrypted, encrypted.size-16, iv, 0, 16)
            logger.debug("SSP layer, encrypted data processing, IV is now: " + iv.bytesToHexString())
            
            val encryptedWithHeader = ByteArray(encrypted.size + 1)
            encryptedWithHeader[0] = header0
            System.arraycopy(encrypted, 0, encryptedWithHeader, 1, encrypted.size)
            
            return encryptedWithHeader
            
        } else {
            val header0 = input[0]
            
            val excluded = ByteArray(input.size - 1)
            System.arraycopy(input, 1, excluded, 0, input.size-1)
            
            val response = protocolLayer.processCommand(excluded, false)
            
            val responseWithHeader = ByteArray(response.size + 1)
            responseWithHeader[0] = header0
            System.arraycopy(response, 0, responseWithHeader, 1, response.size)
            
            return responseWithHeader
        }
        
    }
    
    private fun isControlPacket(input: ByteArray): Boolean {
        return ((input[0] and CONTROL_FLAG) == CONTROL_FLAG)
    }
    
    /**
     * Runs the handshake and key-change messages. Byte 1 of the content is the opcode, and the
     * current state decides which opcodes are allowed.
     */
    private fun handleControl(contentWithHeader: ByteArray, encryptedPkg: Boolean): ByteArray {
        val controlOpCode = contentWithHeader[1]
        // A peer-reported error becomes an exception at once, with no state change.
        if(controlOpCode == CONTROL_ERROR) {
            throw ProtocolException("SSP Error - Received SSPError Control packet")
            
        } else if(controlOpCode == CONTROL_OPEN_STEP_1) {
            // Step 1 must arrive in plain text while READY; it fixes the handshake key and is
            // answered with a fresh random challenge.
            if (sessionContext!!.state != SspState.READY) {
                throw ProtocolException("SSP Error - Inconsistent machine state")
            }
            if (encryptedPkg) {
                throw ProtocolException("SSP Error - SSPOpenSessionStep1 shouldn't have been encrypted")
            }
            
            sessionKey = protocolLayer.sessionKey
            randomB = ByteArray(16)
            secureRandom.nextBytes(randomB)
            
            // The plaintext is opcode 0x01 then randomB: 17 bytes, 19 with CRC, 32 after padding,
            // and 33 sent with header 0x03.
            val bWithHeader = ByteArray(17)
            bWithHeader[0] = CONTROL_OPEN_STEP_1
            System.arraycopy(randomB!!, 0, bWithHeader, 1, randomB!!.size)
            
            val crc: ByteArray = crc16(bWithHeader)
            logger.debug("SSP layer, Step 1, crc: " + ByteArrayUtils.toHex(crc))
            val bWithHeaderCrc = ByteArray(bWithHeader.size + 2)
            System.arraycopy(bWithHeader, 0, bWithHeaderCrc, 0, bWithHeader.size)
            System.arraycopy(crc, 0, bWithHeaderCrc, bWithHeader.size, crc.size)
            
            val paddedBWithHeaderCrc = padBlock(bWithHeaderCrc);
            
            val encryptedBWithHeaderCrc: ByteArray = encrypt(paddedBWithHeaderCrc)
            
            //IV for next iteration
            System.arraycopy(encryptedBWithHeaderCrc, encryptedBWithHeaderCrc.size-16, iv, 0, 16)
            logger.debug("SSP layer, Step 1, IV is now: " + iv.bytesToHexString())
            
            val encryptedBWithHeaderCrcWithHeader = ByteArray(encryptedBWithHeaderCrc.size + 1)
            encryptedBWithHeaderCrcWithHeader[0] = HEADER_MASK
            System.arraycopy(encryptedBWithHeaderCrc, 0, encryptedBWithHeaderCrcWithHeader, 1, encryptedBWithHeaderCrc.size)
            
            // The state moves to AUTH_STEP_1 only after the reply is fully built, so a failure
            // earlier in this branch leaves the graph in READY.
            return try {
                stateGraph!!.fire(SspEvent.OpenSessStep1, sessionContext!!)
                
                encryptedBWithHeaderCrcWithHeader
            } catch (e: Exception) {
                throw ProtocolException("SSP Error - SSPSetKeyValue shouldn't have been encrypted")
            }
            
        } else if(controlOpCode == CONTROL_OPEN_STEP_2) {
            // Step 2 must be encrypted and follow step 1. Its content is header, opcode, randomA
            // at bytes 2-17 and the peer's rotated randomB at bytes 18-33.
            if (sessionContext!!.state != SspState.AUTH_STEP_1) {
                throw ProtocolException("SSP Error - Inconsistent machine state")
            }
            if (!encryptedPkg) {
                throw ProtocolException("SSP Error - SSPOpenSessionStep2 should've been encrypted")
            }
            
            randomA = ByteArray(16)
            System.arraycopy(contentWithHeader, 2, randomA!!, 0, 16)
            
            val randomBPlus = ByteArray(16)
            System.arraycopy(contentWithHeader, 18, randomBPlus, 0, 16)
            
            
            // The peer must return randomB rotated RIGHT, as ByteArrayUtils.rotate computes it
            // here. Any differing byte aborts the handshake and resets it to READY.
            val randomBComp: ByteArray? = ByteArrayUtils.rotate(randomB!!, ArrayUtils2.Direction.RIGHT)
            
            for (i in 0..15) {
                if (randomBComp!![i] != randomBPlus[i]) {
                    resetOpenSession()
                    throw ProtocolException("SSP Error - RandomB' mismatch")
                }
            }
            
            // The answer is opcode 0x02 plus randomA rotated the same way: 19 bytes with CRC, 32
            // padded, and 33 sent.
            val randomAPlus: ByteArray? = ByteArrayUtils.rotate(randomA!!, ArrayUtils2.Direction.RIGHT)
            
            val randomAPlusWithHeader = ByteArray(17)
            randomAPlusWithHeader[0] = CONTROL_OPEN_STEP_2
            System.arraycopy(randomAPlus!!, 0, randomAPlusWithHeader, 1, randomAPlus.size)
            
            
            val crc: ByteArray = crc16(randomAPlusWithHeader)
            logger.debug("SSP layer, Step 2, crc: " + crc.bytesToHexString())
            
            
            val randomAPlusWithHeaderCrc = ByteArray(randomAPlusWithHeader.size + 2)
            System.arraycopy(randomAPlusWithHeader, 0, randomAPlusWithHeaderCrc, 0, randomAPlusWithHeader.size)
            System.arraycopy(crc, 0, randomAPlusWithHeaderCrc, randomAPlusWithHeader.size, crc.size)

            
            val paddedRandomAPlusWithHeaderCrc = padBlock(randomAPlusWithHeaderCrc)

            
            val encryptedRandomAPlusWithHeaderCrc: ByteArray = encrypt(paddedRandomAPlusWithHeaderCrc)
            System.arraycopy(encryptedRandomAPlusWithHeaderCrc, encryptedRandomAPlusWithHeaderCrc.size - 16, iv, 0, 16)
            logger.debug("SSP layer, Step 2, IV is now: " + iv.bytesToHexString())
            
            
            val encryptedRandomAPlusWithHeaderCrcWithHeader = ByteArray(encryptedRandomAPlusWithHeaderCrc.size + 1)
            encryptedRandomAPlusWithHeaderCrcWithHeader[0] = HEADER_MASK
            System.arraycopy(encryptedRandomAPlusWithHeaderCrc, 0, encryptedRandomAPlusWithHeaderCrcWithHeader, 1, encryptedRandomAPlusWithHeaderCrc.size)
            
            // The state moves to IN_SESSION only after randomB has matched.
            try {
                stateGraph!!.fire(SspEvent.OpenSessCompleted, sessionContext!!)
            } catch (e: Exception) {
                throw ProtocolException("SSP Error - SSPSetKeyValue shouldn't have been encrypted")
            }
            
            // The new key is taken after the step-2 reply was encrypted, so that reply still uses
            // the handshake key and only later packets use this one. The key is randomA[0..3],
            // randomB[0..3], randomA[12..15] and randomB[12..15], 16 bytes in all, while iv
            // carries on unchanged.
            sessionKey = ByteArray(4 + 4 + 4 + 4)
            System.arraycopy(randomA!!, 0, sessionKey, 0, 4)
            System.arraycopy(randomB!!, 0, sessionKey, 4, 4)
            System.arraycopy(randomA!!, 12, sessionKey, 8, 4)
            System.arraycopy(randomB!!, 12, sessionKey, 12, 4)
            
            return encryptedRandomAPlusWithHeaderCrcWithHeader
            
        } else if(controlOpCode == CONTROL_SET_KEY) {
            // A key change is only accepted encrypted, inside a session.
            if (sessionContext!!.state != SspState.IN_SESSION) {
                throw ProtocolException("SSP Error - Inconsistent machine state")
            }
            if (!encryptedPkg) {
                throw ProtocolException("SSP Error - SSPSetKeyValue should've been encrypted")
            }
            
            // Overwrites the current 16-byte key in place with content bytes 3-18, which follow
            // the header, the opcode and one more byte.
            System.arraycopy(contentWithHeader, 3, sessionKey, 0, 16)
            
            
            // The acknowledgement is opcode 0x03 plus CRC, 3 bytes padded to 16. It is already
            // encrypted under the new key, because the key copy above comes first.
            val setKeyWithHeader = byteArrayOf(CONTROL_SET_KEY)
            
            val crc: ByteArray = crc16(setKeyWithHeader)
            val setKeyWithHeaderCrc = ByteArray(setKeyWithHeader.size + 2)
            System.arraycopy(setKeyWithHeader, 0, setKeyWithHeaderCrc, 0, 1)
            System.arraycopy(crc, 0, setKeyWithHeaderCrc, 1, crc.size)
            
            
           val paddedSetKeyWithHeaderCrc = padBlock(setKeyWithHeaderCrc)
            
            val encryptedSetKeyWithHeaderCrc: ByteArray = encrypt(paddedSetKeyWithHeaderCrc)
            System.arraycopy(encryptedSetKeyWithHeaderCrc, encryptedSetKeyWithHeaderCrc.size-16, iv, 0, 16)
            logger.debug("SSP layer, SetKeyValue, IV is now: " + iv.bytesToHexString())
            
            
            val encryptedSetKeyWithHeaderCrcWithHeader = ByteArray(encryptedSetKeyWithHeaderCrc.size + 1)
            encryptedSetKeyWithHeaderCrcWithHeader[0] = HEADER_MASK
            System.arraycopy(encryptedSetKeyWithHeaderCrc, 0, encryptedSetKeyWithHeaderCrcWithHeader, 1, encryptedSetKeyWithHeaderCrc.size)
            
            
            return encryptedSetKeyWithHeaderCrcWithHeader
            
        } else if(controlOpCode == CONTROL_OP_4) {
            // Opcode 0x04 must be plain. It is answered in any state with a fixed plain four-byte
            // reply and no state change.
            if (encryptedPkg) {
                throw ProtocolException("SSP Error - SSPSetKeyValue shouldn't have been encrypted")
            }
            val errorPkg = byteArrayOf(
                CONTROL_FLAG,
                CONTROL_OP_4,
                0x01,
                0x02
            )
            
            return errorPkg
            
        } else {
            // Any other opcode is rejected, leaving the state as it was.
            throw ProtocolException("SSP Error - Unknown Control OpCode 0x" + controlOpCode.byteToHexString())
        }
    }

/**
 * Raw AES-CBC decryption with the current key and iv; padding is left in place for stripPadding to
 * remove.
 */
private fun decryptData(data: ByteArray): ByteArray {
        try {
            return (AesCipher.decrypt(data, sessionKey, iv, AesCipher.Mode.CBC, AesCipher.Padding.NoPadding))
        } catch (e: Exception) {
            throw ProtocolException("SSP Error - decrypt error")
        }
        
    }
    
    /**
     * A 16-bit CRC processed a nibble at a time, low nibble of each byte first, from the start
     * value 0x6363, and returned low byte first. An empty input gives 0x63, 0x63. Sign extension
     * of negative bytes is harmless because each step masks with 0x0f, and crc stays within 16
     * bits since crc shr 4 keeps 12 bits and q * 0x1081 is at most 0xF78F.
     */
    private fun crc16(content: ByteArray): ByteArray {
        var crc = 0x6363
        
        for (currByte in content) {
            var q = (crc xor currByte.toInt()) and 0x0f
            crc = (crc shr 4) xor q * 0x1081
            q = ((crc xor (currByte.toInt() shr 4)) and 0x0f)
            crc = (crc shr 4) xor q * 0x1081
        }
        
        return byteArrayOf((crc and 0xff).toByte(), ((crc and 0xffff shr 8) and 0xff).toByte())
    }
    
    /**
     * Expects header, content, then two CRC bytes in crc16 order; the CRC is recomputed over
     * everything between the header and the CRC.
     */
    private fun verifyCrc(data: ByteArray): Boolean {
        val receivedCrc = ByteArray(2)
        System.arraycopy(data, data.size - 2, receivedCrc, 0, 2)
        
        val receivedContent = ByteArray(data.size - 3)
        System.arraycopy(data, 1, receivedContent, 0, data.size - 3) //skip header
        val calculatedCrc: ByteArray = crc16(receivedContent)
        
        // Verify the CRC.
        for (i in 0..1) {
            if (receivedCrc[i] != calculatedCrc[i]) {
                logger.error("SSP layer, incorrect CRC: ReceivedCrc " + receivedCrc.bytesToHexString() + ", - calculatedCRC: " + calculatedCrc.bytesToHexString() +
                        " - receivedContent: " + receivedContent.bytesToHexString())
                return false
            }
        }
        
        return true
    }
    
    // region State Graph Management ----------------------------------------------------------------
    private fun buildStateGraph() {
        // Declared edges are READY to AUTH_STEP_1 on OpenSessStep1, AUTH_STEP_1 back to READY on
        // OpenSessError, and AUTH_STEP_1 to IN_SESSION on OpenSessCompleted. No event is declared
        // out of IN_SESSION.
        stateGraph = TransitionBuilder
            .from(SspState.READY)
            .withTransitions(
                TransitionBuilder
                    .on(SspEvent.OpenSessStep1)
                    .to(SspState.AUTH_STEP_1)
                    .withTransitions(
                        TransitionBuilder
                            .on(SspEvent.OpenSessError)
                            .to(SspState.READY)
                            .withTransitions(),
                        TransitionBuilder
                            .on(SspEvent.OpenSessCompleted)
                            .finish(SspState.IN_SESSION)
                    )
            )
            .withAction(DefaultTransitionAction())
        
        // The context carries the current state and is started in READY, the graph's root.
        sessionContext = SessionContext()
        stateGraph!!.start(sessionContext!!)
    }
    
    private inner class SessionContext : DisconnectEvent()
    // endregion
    
}
