/*
 * Decodes single command packets, whose first byte picks OPEN, CLOSE, READ TAG or WRITE TAG, and
 * answers each with a status byte, which a successful read follows with the tag's data. A
 * two-state FlowGraph gates the commands: READY accepts only OPEN, and CONNECTED accepts the other
 * three. A successful OPEN parses a DigitalKey from the packet through DigitalKeyParser and moves
 * to CONNECTED, and CLOSE stores an op result in the audit tag and returns to READY. Reads and
 * writes look up tags on the selected key and check protection and flags, with secureSession
 * deciding whether the *_WITHOUT_SECURITY flags are needed. selectedKey and readWriteEnabled
 * persist between calls, and writes to the tenValue and elevenValue tags are rebuilt into an audit
 * payload instead of being stored raw.
 */
package com.oblevex.justinmobile.obscured

import com.oblevex.justinmobile.sdk.model.DigitalKey
import com.oblevex.justinmobile.sdk.util.commons.util.logger.LoggerFactory

// Implementation of the JustIN Mobile protocol layer
internal open class TrackingRecord(
    private val mStateCoordinator: StackCallback,
    private val outputInstance: DigitalKeyParser
) : ProtocolLayer {

    // Flags for base commands
    companion object {
        /**
         * First byte of every command packet, matched by identifyCommand; for example the packet
         * 02 05 is READ TAG for tag 05.
         */
        private const val TAG_OPEN: Byte = 0
        private const val TAG_CLOSE: Byte = 1
        private const val TAG_READ: Byte = 2
        private const val TAG_WRITE: Byte = 3

        /**
         * Status bytes placed at offset 0 of every response, and for most commands they are the
         * whole response.
         */
        private const val STATUS_SUCCESS: Byte = 0
        private const val STATUS_GENERIC_ERROR: Byte = 1
        private const val STATUS_NOT_FOUND: Byte = 2
    }

    // Statuses
    private enum class StatusCode(val code: Byte) {
        /**
         * code is the exact byte that encodeStatus, encodeStatusReply, encodeStatusResponse and
         * buildResponse emit for this status.
         */
        SUCCESS(STATUS_SUCCESS),
        GENERIC_ERROR(STATUS_GENERIC_ERROR),
        NOT_FOUND(STATUS_NOT_FOUND)
    }

    // Command names
    private enum class CommandType {
        /**
         * Produced from the first packet byte by identifyCommand; the current ProtocolState
         * decides which of them are carried out.
         */
        Open,
        Close,
        ReadTag,
        WriteTag
    }

    // State Machine
    private var stateMachine: FlowGraph<StateHandler>
    /**
     * Assigned in prepareStateMachine during init, before processCommand can read its state, so it
     * is always initialized by the time commands arrive.
     */
    private lateinit var stateHandler: StateHandler

    /**
     * READY answers only OPEN, and CONNECTED handles CLOSE, READ TAG and WRITE TAG. getName
     * returns the same string for both values.
     */
    private enum class ProtocolState : StateName {
        READY,
        CONNECTED,
        ;

        override fun getName(): String {
            return "nfs_state"
        }
    }

    /**
     * OnOpen moves READY to CONNECTED and OnClose moves CONNECTED back to READY, as wired in
     * prepareStateMachine.
     */
    private enum class NfcEvent : EventId {
        OnOpen,
        OnClose,
        ;

        override fun getName(): String {
            return "nfc_event"
        }
    }

    /**
     * Adds no members to DisconnectEvent; this single instance is what the graph is started with
     * and what every fire call passes.
     */
    private inner class StateHandler : DisconnectEvent()

    // Actual Stack Data
    private var selectedKey: DigitalKey? = null
    private var readWriteEnabled = false
    private var logger = LoggerFactory.getLogger(TrackingRecord::class.java)

    /**
     * selectedKey and readWriteEnabled are declared above this block, so their initializers run
     * first and the values prepareStateMachine sets are kept; moving those declarations below init
     * would reset them to null and false.
     */
    init {
        logger.debug("Initializing JustIN Mobile Protocol layer")
        stateMachine = prepareStateMachine()
        logger.debug("JustIN Mobile Protocol layer initialized")
    }

    // Selects a key and returns the resulting status
    private fun selectKey(input: ByteArray): StatusCode {
        // parseKey yields a pair of key and read/write flag, destructured here. Any exception
        // becomes NOT_FOUND and clears the key, so later READ, WRITE or CLOSE would throw
        // ProtocolException.
        return try {
            val (pKey, pRW) = outputInstance.parseKey(input)
            selectedKey = pKey
            readWriteEnabled = pRW
            StatusCode.SUCCESS
        } catch (e: Exception) {
            logger.debug("Failed processing OPEN Command: ${e.localizedMessage}")
            selectedKey = null
            StatusCode.NOT_FOUND
        }
    }

    // Returns the session key if one is selected
    override val sessionKey: ByteArray get() {
        // Returns the data of the tag keyed by twoValue through getKeyTagData, and throws
        // ProtocolException when no key is selected.
        selectedKey?.let {
            return getKeyTagData()
        } ?: run {
            throw ProtocolException("No key selected, cannot provide kN")
        }
    }

    private fun prepareStateMachine(): FlowGraph<StateHandler> {
        // Graph: READY goes to CONNECTED on OnOpen, and CONNECTED goes back to READY on OnClose.
        val graph: FlowGraph<StateHandler> = TransitionBuilder.from(ProtocolState.READY).build(
            TransitionBuilder.on(NfcEvent.OnOpen).to(ProtocolState.CONNECTED).build(
            TransitionBuilder.on(NfcEvent.OnClose).to(ProtocolState.READY).build())).action(DefaultTransitionAction())

        // The handler must exist before start, which puts it in READY, and before any fire call
        // below.
        stateHandler = StateHandler()
        graph.start(stateHandler)
        // Any coordinator other than HceStackCoordinator skips the OPEN command: the state moves
        // to CONNECTED at once and the key comes from getKey with writes enabled. If getKey
        // throws, the state is still CONNECTED but no key is set, so READ, WRITE and CLOSE then
        // throw ProtocolException.
        if (mStateCoordinator !is HceStackCoordinator) {
            graph.fire(NfcEvent.OnOpen, stateHandler)
            try {
                selectedKey = outputInstance.getKey()
                readWriteEnabled = true
            } catch (e: Exception) {
                logger.debug("Failed retrieving Key: ${e.localizedMessage}")
                selectedKey = null
            }
        }

        return graph
    }

    // Obtain the serialized kN data
    private fun getKeyTagData(): ByteArray {
        // Obtain the special key tag, kN
        val sessionKTag = selectedKey?.getKeyTag(ByteArrayKey(CommandTags.instance.twoValue))
            ?: throw ProtocolException("Key wasn't initialized")

        // Return its data
        return sessionKTag.data()
    }

    // Updates the audit tag
    private fun updateAudit(opResultAndReportData: ByteArray) {
        // A missing key or empty data throws to the caller. Later failures, such as a missing
        // audit tag or a builder error, are only logged, so writeTagData still reports SUCCESS.
        val key = selectedKey ?:
            throw ProtocolException("Key wasn't retrieved on initialization")

        if (opResultAndReportData.isEmpty()) {
            throw ProtocolException("Invalid audit and opResult size")
        }
        try {
            // The !! turns a missing audit tag into an exception, which the catch below logs.
            val result = key.getKeyTag(ByteArrayKey(CommandTags.instance.elevenValue))!!

            val processedAudit = AuditPayloadBuilder(opResultAndReportData)
            result.setData(processedAudit.build())
            key.updateKeyTag(result)
        } catch (e: Exception) {
            logger.error("JustIN Mobile Protocol layer, updateAudit: ${e.localizedMessage}")
        }
    }

    // Process a command and output the response
    override fun processCommand(input: ByteArray, secureSession: Boolean): ByteArray {
        // Flow: identify the command, which throws on an empty packet or an unknown tag byte, then
        // branch on the current state, validate the packet, run the command and encode the reply.
        logger.debug("JustIN Mobile Protocol layer, identifying command for packet: ${input.bytesToHexString()}")
        val command = identifyCommand(input)
        // The cast holds because the graph is built only from ProtocolState values, and the when
        // covers both of them.
        when (stateHandler.state as ProtocolState) {

            ProtocolState.READY -> try {
                // Open is possible on the READY state
                if (command == CommandType.Open) {
                    logger.debug("JustIN Mobile Protocol layer, treating OPEN command: ${input.bytesToHexString()}")

                    // parseKey is reached only after validateOpen accepts the packet, which needs
                    // at least 9 bytes starting with TAG_OPEN.
                    val status = validateOpen(input)
                    val openStatus = if (status == StatusCode.SUCCESS) {
                        selectKey(input)
                    } else {
                        selectedKey = null
                        status
                    }
                    // Both branches yield one byte, because buildResponse returns only the status
                    // for a non-success result; for example, a parse failure replies 02.
                    val response = if (openStatus == StatusCode.SUCCESS) {
                        encodeStatus(openStatus)
                    } else {
                        buildResponse(Pair(openStatus, byteArrayOf()))
                    }
                    logger.debug("JustIN Mobile Protocol layer, responding to OPEN command: ${response.bytesToHexString()}")
                    // The state changes only after a successful OPEN, so a failed OPEN leaves the
                    // machine in READY with no key.
                    if (openStatus == StatusCode.SUCCESS) {
                        stateMachine.fire(NfcEvent.OnOpen, stateHandler)
                    }
                    return response
                }

                // Any other command is answered with an error
                val response = encodeStatus(StatusCode.GENERIC_ERROR)
                // For example, READ TAG 02 05 received in READY is answered 01.
                logger.debug("JustIN Mobile Protocol layer, received something aside from OPEN when READY")
                return response
            } catch (e: InvalidEventException) {
                // An InvalidEventException from fire is logged and rethrown as ProtocolException,
                // so callers see only ProtocolException.
                logger.error("Invalid event, logic violation: ${e.localizedMessage}")
                throw ProtocolException(e.localizedMessage ?: "null")
            }

            ProtocolState.CONNECTED -> try {
                when (command) {
                    // A second OPEN while CONNECTED is refused with 01; the state and selected key
                    // stay as they were.
                    CommandType.Open -> {
                        // Open is only possible on the READY state
                        return encodeStatus(StatusCode.GENERIC_ERROR)
                    }

                    CommandType.Close -> {
                        logger.debug("JustIN Mobile Protocol layer, treating CLOSE command: ${input.bytesToHexString()}")

                        // CLOSE must be exactly two bytes: the command byte and the op result.
                        val status = validateClose(input)
                        val response = if (status == StatusCode.SUCCESS) {
                            encodeStatusResponse(handleClose(input))
                        } else {
                            encodeStatusResponse(status)
                        }
                        logger.debug("JustIN Mobile Protocol layer, responding to CLOSE command: ${response.bytesToHexString()}")
                        // OnClose fires whatever the status, so a malformed CLOSE still returns to
                        // READY. selectedKey is not cleared here; the next OPEN replaces it.
                        stateMachine.fire(NfcEvent.OnClose, stateHandler)
                        return response
                    }

                    CommandType.ReadTag -> {
                        logger.debug("JustIN Mobile Protocol layer, treating READ TAG command: ${input.bytesToHexString()}")

                        // On success the reply is 00 followed by the tag data. On failure
                        // buildResponse drops the placeholder 0 byte, so the reply is a single
                        // status byte.
                        val status = validateReadTag(input)
                        val response = if (status == StatusCode.SUCCESS) {
                            buildResponse(readTag(input, secureSession))
                        } else {
                            buildResponse(Pair(status, byteArrayOf(0)))
                        }
                        logger.debug("JustIN Mobile Protocol layer, responding to READ TAG command: ${response.bytesToHexString()}")
                        return response
                    }

                    CommandType.WriteTag -> {
                        logger.debug("JustIN Mobile Protocol layer, treating WRITE TAG command: ${input.bytesToHexString()}")

                        // Process a write tag command
                        val status = validateWriteTag(input)
                        val response = if (status == StatusCode.SUCCESS) {
                            // WRITE TAG always answers with one status byte and never echoes any
                            // data.
                            encodeStatusReply(writeTag(input, secureSession))
                        } else {
                            encodeStatusReply(status)
                        }
                        logger.debug("JustIN Mobile Protocol layer, responding to WRITE TAG command: ${response.bytesToHexString()}")
                        return response
                    }
                }
            } catch (e: InvalidEventException) {
                logger.error("Invalid event, logic violation: ${e.localizedMessage}")
                throw ProtocolException(e.localizedMessage ?: "null")
            }
        }
    }

    /**
     * Unlike the validators, this throws ProtocolException instead of returning a status, so an
     * empty packet or an unknown first byte gets no reply from processCommand.
     */
    private fun identifyCommand(input: ByteArray): CommandType {
        if (input.isEmpty()) {
            throw ProtocolException("Invalid JustIN Mobile Protocol Command size")
        }

        val commandByte = input[0]
        return when (commandByte) {
            TAG_OPEN -> {
                logger.debug("JustIN Mobile Protocol layer, identified command OPEN for packet: ${input.bytesToHexString()}")
                CommandType.Open
            }
            TAG_CLOSE -> {
                logger.debug("JustIN Mobile Protocol layer, identified command CLOSE for packet: ${input.bytesToHexString()}")
                CommandType.Close
            }
            TAG_READ -> {
                logger.debug("JustIN Mobile Protocol layer, identified command READ TAG for packet: ${input.bytesToHexString()}")
                CommandType.ReadTag
            }
            TAG_WRITE -> {
                logger.debug("JustIN Mobile Protocol layer, identified command WRITE TAG for packet: ${input.bytesToHexString()}")
                CommandType.WriteTag
            }
            else -> throw ProtocolException("Invalid JustIN Mobile Protocol Command Tag")
        }
    }

    // Sends back tag raw data
    private fun readTag(input: ByteArray, secureSession: Boolean): Pair<StatusCode, ByteArray> {
        if (selectedKey == null) {
            throw ProtocolException("No key is present or requested tag is not valid")
        }
        // validateReadTag has already ensured exactly two bytes, so input[1] is the one-byte tag
        // id.
        val tagNum = byteArrayOf(input[1])
        return getTagData(ByteArrayKey(tagNum), secureSession)
    }

    /**
     * For example, (SUCCESS, AA BB) becomes 00 AA BB, and (NOT_FOUND, 00) becomes just 02.
     */
    private fun buildResponse(readResult: Pair<StatusCode, ByteArray>): ByteArray {
        val status = byteArrayOf(readResult.first.code)

        return if (readResult.first != StatusCode.SUCCESS) {
            status
        } else {
            val response = ByteArray(1 + readResult.second.size)
            System.arraycopy(status, 0, response, 0, 1)
            System.arraycopy(readResult.second, 0, response, 1, readResult.second.size)
            response
        }
    }

    // Performs a tag write
    private fun writeTag(input: ByteArray, secureSession: Boolean): StatusCode {
        if (selectedKey == null) {
            throw ProtocolException("No key is present or requested tag is not valid")
        }
        // Byte 1 is the tag id and everything after it is data; for example, 03 07 11 22 writes 11
        // 22 to tag 07, and 03 07 writes empty data.
        val tagNumBytes = byteArrayOf(input[1])

        val tagNum = ByteArrayKey(tagNumBytes)
        val data = ByteArray(input.size - 2)
        System.arraycopy(input, 2, data, 0, input.size - 2)
        return writeTagData(tagNum, data, secureSession)
    }

    // Handles a CLOSE command, storing the reported op result
    private fun handleClose(input: ByteArray): StatusCode {
        // Reached only from CONNECTED; if no key could be loaded, this throws instead of
        // answering.
        if (selectedKey == null) {
            throw ProtocolException("No key is present")
        }

        // validateClose already requires two bytes, so on the processCommand path the op result is
        // always stored.
        if (input.size > 1) {
            updateOpResult(input[1])
        }

        return StatusCode.SUCCESS
    }

    // Performs a Command status reply
    private fun encodeStatus(status: StatusCode): ByteArray {
        return byteArrayOf(status.code)
    }

    // Gets some tag data in the current key
    private fun getTagData(tagId: ByteArrayKey, secureSession: Boolean): Pair<StatusCode, ByteArray> {
        // Checks run in order: a missing tag gives NOT_FOUND, a protected tag GENERIC_ERROR, a tag
        // without READABLE NOT_FOUND, and a tag lacking READ_WITHOUT_SECURITY outside a secure
        // session GENERIC_ERROR. Only a tag passing all four returns its data.
        if (selectedKey == null) {
            throw ProtocolException("Key wasn't initialized")
        }
        logger.debug("JustIN Mobile Protocol layer (getTagData)")
        val key = selectedKey!!
        val searchedTag = key.getKeyTag(tagId)
        when {
            searchedTag == null -> {
                logger.debug("JustIN Mobile Protocol layer (getTagData): Tag doesn't exist in key")
                return Pair(StatusCode.NOT_FOUND, byteArrayOf(0))
            }
            searchedTag.isProtected() -> {
                logger.debug("JustIN Mobile Protocol layer (getTagData - ${searchedTag.tagId().bytes.bytesToHexString()}): " +
                        "Forbidden")
                return Pair(StatusCode.GENERIC_ERROR, byteArrayOf(0))
            }
            !searchedTag.flags().contains(KeyTag.TagFlag.READABLE) -> {
                logger.debug("JustIN Mobile Protocol layer (getTagData - ${searchedTag.tagId().bytes.bytesToHexString()}): " +
                        "Tag not readable")
                return Pair(StatusCode.NOT_FOUND, byteArrayOf(0))
            }
            !secureSession && !searchedTag.flags().contains(KeyTag.TagFlag.READ_WITHOUT_SECURITY) -> {
                logger.debug("JustIN Mobile Protocol layer (getTagData - ${searchedTag.tagId().bytes.bytesToHexString()}): " +
                        "READ_WITHOUT_SECURITY flag missing while not in a session")
                return Pair(StatusCode.GENERIC_ERROR, byteArrayOf(0))
            }
            else -> {
                logger.debug("JustIN Mobile Protocol layer (getTagData - ${searchedTag.tagId().bytes.bytesToHexString()}): " +
                        "Sending ${searchedTag.describe()}")
                return Pair(StatusCode.SUCCESS, searchedTag.data())
            }
        }
    }

    // Writes some tag data in the current key
    private fun writeTagData(tagId: ByteArrayKey, data: ByteArray, secureSession: Boolean): StatusCode {
        // Same protection and flag checks as getTagData but with the WRITABLE flags. After them,
        // the audit tag is handled first, then readWriteEnabled gates all other tags except
        // tenValue, and plain tags are stored as received.
        if (selectedKey == null) {
            throw ProtocolException("Key wasn't retrieved on initialization")
        }
        logger.debug("JustIN Mobile Protocol layer (writeTagData)")
        val key = selectedKey!!
        val searchedTag: KeyTag? = key.getKeyTag(tagId)
        when {
            searchedTag == null -> {
                logger.debug("JustIN Mobile Protocol layer (writeTagData): Invalid tagNum code")
                return StatusCode.NOT_FOUND
            }
            searchedTag.isProtected() -> {
                logger.debug("JustIN Mobile Protocol layer (writeTagData - ${searchedTag.tagId().bytes.bytesToHexString()}): " +
                        "Forbidden")
                return StatusCode.GENERIC_ERROR
            }
            !searchedTag.flags().contains(KeyTag.TagFlag.WRITABLE) -> {
                logger.debug("JustIN Mobile Protocol layer (writeTagData - ${searchedTag.tagId().bytes.bytesToHexString()}): " +
                        "Tag not writable")
                return StatusCode.NOT_FOUND
            }
            !secureSession && !searchedTag.flags().contains(KeyTag.TagFlag.WRITE_WITHOUT_SECURITY) -> {
                logger.debug("JustIN Mobile Protocol layer (writeTagData - ${searchedTag.tagId().bytes.bytesToHexString()}): " +
                        "WRITE_WITHOUT_SECURITY flag missing while not in a session")
                return StatusCode.GENERIC_ERROR
            }
            // The elevenValue tag goes to updateAudit before the readWriteEnabled check, so audit
            // writes are accepted even when read/write is disabled.
            searchedTag.tagId() == ByteArrayKey(CommandTags.instance.elevenValue) -> {
                updateAudit(data)
                return StatusCode.SUCCESS
            }
            // With readWriteEnabled false, only the tenValue tag gets past this check; a write to
            // any other tag answers NOT_FOUND.
            !(readWriteEnabled || tagId == ByteArrayKey(CommandTags.instance.tenValue))  -> {
                logger.debug("JustIN Mobile Protocol layer (writeTagData - ${searchedTag.tagId().bytes.bytesToHexString()}): " +
                        "R/W operation not enabled")
                return StatusCode.NOT_FOUND
            }
            else -> {
                logger.debug("JustIN Mobile Protocol layer (writeTagData - ${searchedTag.tagId().bytes.bytesToHexString()}): " +
                        "Got ${data.bytesToHexString()}")
                // Tag tenValue goes through the legacy audit conversion; other tags get the data
                // as sent and are pushed back to the key with updateKeyTag.
                when (searchedTag.tagId()) {
                    ByteArrayKey(CommandTags.instance.tenValue) -> updateLegacyAudit(data)
                    ByteArrayKey(CommandTags.instance.elevenValue) -> updateAudit(data)
                    else -> {
                        searchedTag.setData(data)
                        key.updateKeyTag(searchedTag)
                    }
                }
                return StatusCode.SUCCESS
            }
        }
    }

    // Updates the op result in the audit tag
    private fun updateOpResult(opResult: Byte) {
        // Puts opResult in byte 0 of the audit tag's data and keeps the rest; for example, 00 12
        // 34 with op result 05 becomes 05 12 34, and empty data becomes just 05. Failures are
        // logged, not thrown.
        val key = selectedKey ?:
            throw ProtocolException("Key wasn't retrieved on initialization")

        try {
            val result = key.getKeyTag(ByteArrayKey(CommandTags.instance.elevenValue))!!
            val data = result.data()
            if (data.isEmpty()) {
                result.setData(byteArrayOf(opResult))
            } else {
                // setData and updateKeyTag follow, so the changed array is stored explicitly
                // rather than relying on in-place edits.
                data[0] = opResult
                result.setData(data)
            }
            key.updateKeyTag(result)
            logger.debug("JustIN Mobile Protocol layer, updateOpResult set as ${opResult.toInt()}")
        } catch (e: Exception) {
            logger.error("JustIN Mobile Protocol layer,updateOpResult: ${e.localizedMessage}")
        }
    }

    // Updates the audit tag for specific legacy audit format
    private fun updateLegacyAudit(auditData: ByteArray) {
        val key = selectedKey ?:
            throw ProtocolException("Key wasn't retrieved on initialization")

        // This size check throws out of processCommand, while errors inside the try below are only
        // logged.
        if (auditData.size != 29) {
            throw ProtocolException("Invalid legacy audit size")
        }
        try {
            val result = key.getKeyTag(ByteArrayKey(CommandTags.instance.elevenValue))!!
            val data = result.data()
            val auditTag = ByteArray(13)
            // The 29 bytes split into bytes 0 to 12 (13 bytes), wrapped as TLV 0x02, and bytes 13
            // to 28 (16 bytes), wrapped as TLV 0x01.
            System.arraycopy(auditData, 0, auditTag, 0, 13)
            val auditAndReportTlv = Tlv(0x02, auditTag)

            val auditOccStatus = ByteArray(16)
            System.arraycopy(auditData, 13, auditOccStatus, 0, 16)
            val occStatusTlv = Tlv(0x01, auditOccStatus)

            val createdTags = ArrayList<Tlv>()
            createdTags.add(auditAndReportTlv)
            createdTags.add(occStatusTlv)

            // Keeps the op result that CLOSE stored in byte 0 of the existing audit data, or 0 if
            // none is stored, and prepends it to the encoded TLVs.
            val opResult: Byte = if (data.isNotEmpty()) data[0] else 0

            val processedAudit = AuditPayloadBuilder(opResult.prependByte(createdTags.encodeTlvs()))
            result.setData(processedAudit.build())
            key.updateKeyTag(result)
        } catch (e: Exception) {
            logger.error("JustIN Mobile Protocol layer, updateAudit: ${e.localizedMessage}")
        }
    }

    /* Encoding layer */
    private fun encodeStatusReply(status: StatusCode): ByteArray {
        // Used for WRITE TAG replies; the reply is only the status code byte.
        return byteArrayOf(status.code)
    }

    /**
     * Used for CLOSE replies; it encodes the same single byte as encodeStatus and
     * encodeStatusReply.
     */
    private fun encodeStatusResponse(status: StatusCode): ByteArray {
        return byteArrayOf(status.code)
    }

    /* Validation layer */
    
    private fun validateOpen(input: ByteArray): StatusCode {
        // An OPEN command is at least 9 bytes long
        if (input.size < 9) {
            logger.debug("Invalid OPEN size")
            return StatusCode.GENERIC_ERROR
        }
        // Repeats the first-byte check that identifyCommand already made, so this validator also
        // works when called on its own.
        if (input[0] != TAG_OPEN) {
            logger.debug("Invalid OPEN Command value")
            return StatusCode.GENERIC_ERROR
        }
        return StatusCode.SUCCESS
    }

    private fun validateClose(input: ByteArray): StatusCode {
        // A CLOSE command is the command byte plus the op result byte
        if (input.size != 2) {
            logger.debug("Invalid CLOSE size")
            return StatusCode.GENERIC_ERROR
        }
        if (input[0] != TAG_CLOSE) {
            logger.debug("Invalid CLOSE Command value")
            return StatusCode.GENERIC_ERROR
        }
        return StatusCode.SUCCESS
    }

    private fun validateReadTag(input: ByteArray): StatusCode {
        // A READ TAG command is the command byte plus the tag id byte
        if (input.size != 2) {
            logger.debug("Invalid READ TAG size")
            return StatusCode.GENERIC_ERROR
        }

        if (input[0] != TAG_READ) {
            logger.debug("Invalid READ TAG Command value")
            return StatusCode.GENERIC_ERROR
        }

        return StatusCode.SUCCESS
    }

    private fun validateWriteTag(input: ByteArray): StatusCode {
        // The command byte and the tag id byte are required, the data may be empty
        if (input.size < 2) {
            // A two-byte packet passes and leads to writing empty data to the tag.
            logger.debug("Invalid WRITE TAG size")
            return StatusCode.GENERIC_ERROR
        }

        // Check the first byte, which is the command identifier
        if (input[0] != TAG_WRITE) {
            logger.debug("Invalid WRITE TAG Command value")
            return StatusCode.GENERIC_ERROR
        }

        return StatusCode.SUCCESS
    }
}
