/*
 * Turns Seos APDU commands and card responses into one-line log text. The public entry points take
 * either parsed ApduCommand/ApduResult objects or raw bytes. The byte variants parse first and
 * then delegate. Every entry point catches Exception and returns a fallback built from the
 * exception's simpleNameOf text and, for the command and raw-byte paths, the input as hex. Command
 * formatting builds reference commands with SeosApduFactory and compares their headers with the
 * incoming header in a fixed order, then formats the first match. Where a branch needs details, it
 * reads TLV or Seos objects from the command data. All label and format text comes from
 * StringDecoder calls.
 */
package app.keystore

import com.assaabloy.mobilekeys.common.tools.HexUtils
import com.assaabloy.seos.access.apdu.ApduCommand
import com.assaabloy.seos.access.apdu.ApduResult
import com.assaabloy.seos.access.apdu.SeosApduFactory
import com.assaabloy.seos.access.apdu.StatusWord
import com.assaabloy.seos.access.domain.Oid
import com.assaabloy.seos.access.domain.SeosInputStream
import com.assaabloy.seos.access.domain.SeosObject
import com.assaabloy.seos.access.domain.SeosTag
import com.assaabloy.seos.access.internal.util.BitOperation
import com.assaabloy.seos.access.util.SeosConstants

import java.io.IOException

import kotlin.jvm.JvmStatic

import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Formats APDU commands and results as readable strings for logging.
 *
 * When parsing or formatting fails, a fallback message is returned
 * instead of throwing.
 */
object ApduFormatter {

    private val logger: Logger = LoggerFactory.getLogger(ApduFormatter::class.java)

    /**
     * Key reference passed to each factory call that takes one when building reference commands;
     * only the headers of those built commands are compared with incoming commands.
     */
    private const val defaultKeyReference: Byte = 1

    /**
     * Empty AID list used to build the select-ADF and admin-select-ADF reference commands, whose
     * headers alone are compared.
     */
    private val adfAids = arrayOf<ByteArray>()

    /**
     * Used to build the remove-application reference command directly, and through seosData() the
     * activate-ADF and deactivate-ADF reference commands.
     */
    private val emptyOid = Oid(byteArrayOf())

    /**
     * Compared with the first data byte of a command matched by the getDataCommand reference; on a
     * match the record index is read from data index 2 onward.
     */
    private const val recordTag = 92

    /**
     * Checked only when the first data byte is not recordTag; on a match the record index is read
     * from data index 1 onward.
     */
    private const val altRecordTag = 77

    /**
     * Empty data passed when building the get-challenge, get-data and initialize-file-system
     * reference commands.
     */
    private val emptyBytes = ByteArray(0)

    /**
     * Converts an APDU command into a descriptive string
     */
    @JvmStatic
    fun describeCommand(command: ApduCommand): String {
        // Any Exception thrown while formatting ends up here. Examples are
        // IllegalArgumentException from copyOfRange on short data and
        // StringIndexOutOfBoundsException from substring on a short key hex. The caller then gets
        // a decoded prefix, the exception's simpleNameOf text, the command hex and a decoded
        // suffix instead of an exception.
        return try {
            formatCommand(command)
        } catch (e: Exception) {
            // The hex form is computed only on this failure path, from the already parsed command.
            val commandHex = command.toHexString()
            StringDecoder.decode("",
                (StringKeyBeta.key() xor 0xe2ad927e.toInt()).toChar(),
                (StringKeyBeta.key() xor 0xe2ad92d4.toInt()).toChar()) +
                e.simpleNameOf() +
                StringDecoder.decode("",
                    (StringKeyGamma.key() xor 0xc160dc39.toInt()).toChar(),
                    (StringKeyBeta.key() xor 0xe2ad92d0.toInt()).toChar()) +
                commandHex +
                StringDecoder.decode("",
                    (StringKeyBeta.key() xor 0xe2ad9227.toInt()).toChar(),
                    (StringKeyDelta.key() xor 0x478fad1f).toChar())
        }
    }

    /**
     * Converts a parsed APDU result (response) received from the card into a
     * descriptive string
     */
    @JvmStatic
    fun describeResult(result: ApduResult): String {
        // formatResult throws when its status markers cannot be located. The fallback then holds
        // only decoded text around the exception's simpleNameOf text, with no bytes from the
        // result.
        return try {
            formatResult(result)
        } catch (e: Exception) {
            StringDecoder.decodeText("",
                (StringKeyDelta.key() xor 0x478fad69).toChar(),
                (StringKeyBeta.key() xor 0xe2ad921c.toInt()).toChar(),
                (StringKeyGamma.key() xor 0xc160dc9e.toInt()).toChar()) +
                e.simpleNameOf() +
                StringDecoder.decodeText("",
                    (StringKeyBeta.key() xor 0xe2ad922c.toInt()).toChar(),
                    (StringKeyGamma.key() xor 0xc160dc41.toInt()).toChar(),
                    (StringKeyAlpha.key() xor 0xb6197166.toInt()).toChar())
        }
    }

    /**
     * Converts an APDU byte array into a human-readable description string.
     * Parses the input bytes as an APDU command and formats it for logging.
     *
     * If parsing or formatting fails, returns a fallback message including
     * the exception's class name and the hexadecimal form of the input bytes.
     *
     * @param commandBytes The raw byte array representing the APDU command.
     * @return A descriptive string representation of the command, or an error message
     *         including hex data if parsing/formatting fails.
     */
    @JvmStatic
    fun parseAndDescribeCommand(commandBytes: ByteArray): String {
        // Only failures of ApduCommand.parse reach this catch, because describeCommand already
        // turns formatting failures into its own fallback text.
        return try {
            val parsedCommand = ApduCommand.parse(commandBytes)
            return describeCommand(parsedCommand)
        } catch (e: Exception) {
            // No parsed command exists here, so the raw input bytes are shown as hex.
            val commandHex = HexUtils.toHex(commandBytes)
            StringDecoder.decodeText("",
                (StringKeyGamma.key() xor 0xc160dccf.toInt()).toChar(),
                (StringKeyBeta.key() xor 0xe2ad922d.toInt()).toChar(),
                (StringKeyBeta.key() xor 0xe2ad92d1.toInt()).toChar()) +
                e.simpleNameOf() +
                StringDecoder.decode("",
                    (StringKeyGamma.key() xor 0xc160dc0c.toInt()).toChar(),
                    (StringKeyBeta.key() xor 0xe2ad92d5.toInt()).toChar()) +
                commandHex +
                StringDecoder.decode("",
                    (StringKeyAlpha.key() xor 0xb6197168.toInt()).toChar(),
                    (StringKeyBeta.key() xor 0xe2ad92d4.toInt()).toChar())
        }
    }

    /**
     * Parses raw response bytes into an ApduResult and describes it. If the ApduResult constructor
     * throws, it returns decoded text around the exception's simpleNameOf text and the raw bytes
     * as hex. Formatting failures are handled inside describeResult and do not reach this catch.
     */
    @JvmStatic
    fun parseAndDescribeResponse(bytes: ByteArray): String {
        return try {
            val parsedResponse = ApduResult(bytes)
            describeResult(parsedResponse)
        } catch (e: Exception) {
            val responseHex = HexUtils.toHex(bytes)
            StringDecoder.decodeText("",
                (StringKeyGamma.key() xor 0xc160dcb1.toInt()).toChar(),
                (StringKeyBeta.key() xor 0xe2ad92df.toInt()).toChar(),
                (StringKeyAlpha.key() xor 0xb6197164.toInt()).toChar()) +
                e.simpleNameOf() +
                StringDecoder.decode("",
                    (StringKeyGamma.key() xor 0xc160dc84.toInt()).toChar(),
                    (StringKeyDelta.key() xor 0x478fad1e).toChar()) +
                responseHex +
                StringDecoder.decodeText("",
                    (StringKeyDelta.key() xor 0x478fad2a).toChar(),
                    (StringKeyDelta.key() xor 0x478fadf2).toChar(),
                    (StringKeyDelta.key() xor 0x478fad1d).toChar())
        }
    }

    /**
     * Matches the command header against each known Seos command and
     * describes the first one that fits.
     */
    private fun formatCommand(command: ApduCommand): String {
        // Prefix shared by every branch below, chosen from four cases: secure messaging with
        // chaining, secure messaging alone, chaining alone, or neither, which gives an empty
        // prefix.
        val adfSlot = if (command.usesSecureMessaging()) {
            when {
                command.isChained() -> StringDecoder.decode("",
                    (StringKeyAlpha.key() xor 0xb61971dc.toInt()).toChar(),
                    (StringKeyDelta.key() xor 0x478fad1c).toChar())
                else -> StringDecoder.decodeText("",
                    (StringKeyGamma.key() xor 0xc160dc56.toInt()).toChar(),
                    (StringKeyGamma.key() xor 0xc160dc2f.toInt()).toChar(),
                    (StringKeyGamma.key() xor 0xc160dc98.toInt()).toChar())
            }
        } else if (command.isChained()) {
            StringDecoder.decode("",
                (StringKeyAlpha.key() xor 0xb61971b5.toInt()).toChar(),
                (StringKeyDelta.key() xor 0x478fad16).toChar())
        } else {
            ""
        }

        // Checks run in this order and the first match returns. Most use headerMatchesPrefix,
        // which accepts a differing fourth header byte. So a command whose first three header
        // bytes equal an earlier reference is described by that earlier branch, and reordering the
        // checks changes the output.
        val selectAidCommand = SeosApduFactory.selectAidCommand(SeosConstants.getSeosAppletAid())
        // For a select of the applet AID, the whole command data is shown as hex.
        if (headerMatchesPrefix(selectAidCommand, command)) {
            val result = StringDecoder.decode("",
                (StringKeyDelta.key() xor 0x478fad54).toChar(),
                (StringKeyDelta.key() xor 0x478fad18).toChar()) + HexUtils.toHex(command.data)
            return adfSlot + result
        }

        val selectAdfCommand = SeosApduFactory.selectAdfCommand(defaultKeyReference, adfAids)
        // The data is decoded as a sequence of Seos objects, and only the OIDs among them appear,
        // in dotted form.
        if (headerMatchesPrefix(selectAdfCommand, command)) {
            val result = StringDecoder.decode("",
                (StringKeyAlpha.key() xor 0xb61971ce.toInt()).toChar(),
                (StringKeyDelta.key() xor 0x478fad1d).toChar()) + parseSeosObjects(command.data)
            return adfSlot + result
        }

        val listAdfCommand = SeosApduFactory.listAdfCommand(false, false)
        if (headerMatchesPrefix(listAdfCommand, command)) {
            // Header index 3 picks one of four texts: both bits 0 and 1 set, only bit 0, only bit
            // 1, or neither, which adds nothing.
            val filterP1Text: String =
                if (BitOperation.isBitSet(command.getHeader()[3], 0) && BitOperation.isBitSet(command.getHeader()[3], 1)) {
                    StringDecoder.decodeText("",
                        (StringKeyBeta.key() xor 0xe2ad92c1.toInt()).toChar(),
                        (StringKeyDelta.key() xor 0x478fadfa).toChar(),
                        (StringKeyBeta.key() xor 0xe2ad92d0.toInt()).toChar())
                } else if (BitOperation.isBitSet(command.getHeader()[3], 0)) {
                    StringDecoder.decode("",
                        (StringKeyAlpha.key() xor 0xb61971d1.toInt()).toChar(),
                        (StringKeyDelta.key() xor 0x478fad1e).toChar())
                } else if (BitOperation.isBitSet(command.getHeader()[3], 1)) {
                    StringDecoder.decode("",
                        (StringKeyAlpha.key() xor 0xb61971e4.toInt()).toChar(),
                        (StringKeyDelta.key() xor 0x478fad1a).toChar())
                } else {
                    ""
                }
            return adfSlot + StringDecoder.decode("",
                (StringKeyDelta.key() xor 0x478fad79).toChar(),
                (StringKeyAlpha.key() xor 0xb6197163.toInt()).toChar()) + filterP1Text
        }

        val selectGlobalAdfWithResponseCommand = SeosApduFactory.selectGlobalAdfWithResponseCommand(defaultKeyReference)
        if (headerMatchesPrefix(selectGlobalAdfWithResponseCommand, command)) {
            // Header index 3 is passed as a Byte to String.format after adfSlot. The decoded
            // format string must take the arguments in that order.
            val fileNumber = command.getHeader()[3]
            return String.format(StringDecoder.decodeText("",
                (StringKeyGamma.key() xor 0xc160dc9f.toInt()).toChar(),
                (StringKeyGamma.key() xor 0xc160dcb3.toInt()).toChar(),
                (StringKeyBeta.key() xor 0xe2ad92d5.toInt()).toChar()), adfSlot, fileNumber)
        }

        val selectGlobalAdfCommand = SeosApduFactory.selectGlobalAdfCommand()
        // Checked after the with-response variant, so if both share their first three header
        // bytes, the earlier branch describes the command.
        if (headerMatchesPrefix(selectGlobalAdfCommand, command)) {
            return adfSlot + StringDecoder.decode("",
                (StringKeyGamma.key() xor 0xc160dc98.toInt()).toChar(),
                (StringKeyDelta.key() xor 0x478fad17).toChar())
        }

        val getChallengeCommand = SeosApduFactory.getChallengeCommand(defaultKeyReference, emptyBytes)
        if (headerMatchesPrefix(getChallengeCommand, command)) {
            var protocolVersion = ""
            // The command data is parsed as TLV. KEY_TAG takes precedence over
            // CHALLENGE_VERSION_TAG. With no data, unparsable data or neither tag, the version
            // text stays empty.
            val tagKeyTable: TagKeyTable? = parseResponseData(command)
            if (tagKeyTable != null) {
                if (tagKeyTable.containsTag(TlvParser.KEY_TAG)) {
                    protocolVersion = StringDecoder.decodeText("",
                        (StringKeyDelta.key() xor 0x478fada6).toChar(),
                        (StringKeyAlpha.key() xor 0xb6197121.toInt()).toChar(),
                        (StringKeyDelta.key() xor 0x478fad1b).toChar())
                } else if (tagKeyTable.containsTag(TlvParser.CHALLENGE_VERSION_TAG)) {
                    protocolVersion = StringDecoder.decode("",
                        (StringKeyGamma.key() xor 0xc160dc88.toInt()).toChar(),
                        (StringKeyBeta.key() xor 0xe2ad92d1.toInt()).toChar())
                }
            }

            // Format arguments in order: prefix, version text, header index 3 and command data as
            // hex.
            return String.format(StringDecoder.decodeText("",
                (StringKeyGamma.key() xor 0xc160dcaa.toInt()).toChar(),
                (StringKeyBeta.key() xor 0xe2ad927a.toInt()).toChar(),
                (StringKeyGamma.key() xor 0xc160dc9f.toInt()).toChar()),
                adfSlot, protocolVersion, command.getHeader()[3], HexUtils.toHex(command.data))
        }

        val getDataCommand = SeosApduFactory.getDataCommand(emptyBytes)
        if (headerMatchesPrefix(getDataCommand, command)) {
            var readRecord = ""
            // Without data only the label is returned. Data whose first byte is neither record tag
            // also adds no record text.
            if (hasData(command)) {
                // For data [92, 0, 1, 2] the record text ends with the hex of [1, 2]. One-byte
                // data [92] makes copyOfRange(2, 1) throw IllegalArgumentException, which
                // describeCommand turns into its fallback.
                if (command.getData()[0] == recordTag.toByte()) {
                    val recordIndex = command.getData().copyOfRange(2, command.getData().size)
                    readRecord = StringDecoder.decodeText("",
                        (StringKeyBeta.key() xor 0xe2ad9284.toInt()).toChar(),
                        (StringKeyBeta.key() xor 0xe2ad92b7.toInt()).toChar(),
                        (StringKeyAlpha.key() xor 0xb6197165.toInt()).toChar()) + HexUtils.toHex(recordIndex)
                } else if (command.getData()[0] == altRecordTag.toByte()) {
                    // For data [77, 5] the record text ends with the hex of [5]. Data [77] alone
                    // yields the hex of an empty array.
                    val recordIndex = command.getData().copyOfRange(1, command.getData().size)
                    readRecord = StringDecoder.decodeText("",
                        (StringKeyBeta.key() xor 0xe2ad9244.toInt()).toChar(),
                        (StringKeyAlpha.key() xor 0xb619716b.toInt()).toChar(),
                        (StringKeyGamma.key() xor 0xc160dc9a.toInt()).toChar()) + HexUtils.toHex(recordIndex)
                }
            }
            return adfSlot + StringDecoder.decodeText("",
                (StringKeyAlpha.key() xor 0xb6197146.toInt()).toChar(),
                (StringKeyDelta.key() xor 0x478fad74).toChar(),
                (StringKeyGamma.key() xor 0xc160dc9d.toInt()).toChar()) + readRecord
        }

        val putDataCommand = SeosApduFactory.putDataCommand()
        if (headerMatchesPrefix(putDataCommand, command)) {
            var putData = ""
            // Reads only the first Seos object of the data. No data or an IOException leaves the
            // text empty and the label stands alone.
            val tagAndData = formatTagAndData(command)
            if (tagAndData.isNotEmpty()) {
                putData = StringDecoder.decodeText("",
                    (StringKeyAlpha.key() xor 0xb6197134.toInt()).toChar(),
                    (StringKeyBeta.key() xor 0xe2ad925e.toInt()).toChar(),
                    (StringKeyBeta.key() xor 0xe2ad92d1.toInt()).toChar()) + tagAndData
            }
            return adfSlot + StringDecoder.decodeText("",
                (StringKeyAlpha.key() xor 0xb61971cf.toInt()).toChar(),
                (StringKeyGamma.key() xor 0xc160dc69.toInt()).toChar(),
                (StringKeyBeta.key() xor 0xe2ad92d4.toInt()).toChar()) + putData
        }

        val amrCommand = SeosApduFactory.amrCommand()
        if (headerMatchesPrefix(amrCommand, command)) {
            // The data is shown as raw hex without parsing.
            val data = HexUtils.toHex(command.data)
            return adfSlot + StringDecoder.decodeText("",
                (StringKeyGamma.key() xor 0xc160dc0e.toInt()).toChar(),
                (StringKeyAlpha.key() xor 0xb61971c5.toInt()).toChar(),
                (StringKeyGamma.key() xor 0xc160dc9c.toInt()).toChar()) + data
        }

        val removeApplicationCommand = SeosApduFactory.removeApplicationCommand(emptyOid)
        if (headerMatchesPrefix(removeApplicationCommand, command)) {
            // Lists the OIDs found in the data, as for select ADF.
            return adfSlot + StringDecoder.decode("",
                (StringKeyGamma.key() xor 0xc160dc7e.toInt()).toChar(),
                (StringKeyDelta.key() xor 0x478fad1f).toChar()) + parseSeosObjects(command.data)
        }

        val getResponseCommand = SeosApduFactory.getResponseCommand(StatusWord.BYTES_REMAINING)
        if (headerMatchesPrefix(getResponseCommand, command)) {
            var le = ""
            // Le is nullable, so the length text is added only when the command carries one.
            if (command.getLe() != null) {
                le = String.format(StringDecoder.decode("",
                    (StringKeyGamma.key() xor 0xc160dca8.toInt()).toChar(),
                    (StringKeyDelta.key() xor 0x478fad17).toChar()), command.getLe())
            }
            return adfSlot + StringDecoder.decode("",
                (StringKeyDelta.key() xor 0x478fad12).toChar(),
                (StringKeyAlpha.key() xor 0xb619716f.toInt()).toChar()) + le
        }

        // Activate and deactivate checks use exact header comparison, so the fourth header byte
        // must match the reference as well.
        val activateAdfCommand = SeosApduFactory.activateAdfCommand(emptyOid.seosData(), false)
        if (headerMatches(activateAdfCommand, command)) {
            return adfSlot + StringDecoder.decode("",
                (StringKeyBeta.key() xor 0xe2ad9241.toInt()).toChar(),
                (StringKeyBeta.key() xor 0xe2ad92d2.toInt()).toChar()) + parseSeosObjects(command.data)
        }

        val activateGlobal = SeosApduFactory.activateGlobal()
        // Activate-global and its one-time variant are told apart only by exact header equality,
        // so the one-time check relies on this one failing first.
        if (headerMatches(activateGlobal, command)) {
            return adfSlot + StringDecoder.decode("",
                (StringKeyBeta.key() xor 0xe2ad926f.toInt()).toChar(),
                (StringKeyDelta.key() xor 0x478fad1a).toChar())
        }

        val activateGlobalOneTime = SeosApduFactory.activateGlobalOneTime()
        if (headerMatches(activateGlobalOneTime, command)) {
            return adfSlot + StringDecoder.decode("",
                (StringKeyGamma.key() xor 0xc160dce6.toInt()).toChar(),
                (StringKeyGamma.key() xor 0xc160dc98.toInt()).toChar())
        }

        val deactivateAdfCommand = SeosApduFactory.deactivateAdfCommand(emptyOid.seosData(), false)
        if (headerMatches(deactivateAdfCommand, command)) {
            return adfSlot + StringDecoder.decode("",
                (StringKeyBeta.key() xor 0xe2ad92ea.toInt()).toChar(),
                (StringKeyDelta.key() xor 0x478fad1c).toChar()) + parseSeosObjects(command.data)
        }

        val deactivateGlobal = SeosApduFactory.deactivateGlobalCommand()
        if (headerMatches(deactivateGlobal, command)) {
            return adfSlot + StringDecoder.decodeText("",
                (StringKeyBeta.key() xor 0xe2ad92a4.toInt()).toChar(),
                (StringKeyAlpha.key() xor 0xb61971f2.toInt()).toChar(),
                (StringKeyGamma.key() xor 0xc160dc98.toInt()).toChar())
        }

        val akeCommand = SeosApduFactory.akeCommand(defaultKeyReference)
        if (headerMatchesPrefix(akeCommand, command)) {
            var masks = ""
            val tagKeyTable: TagKeyTable? = parseResponseData(command)
            if (tagKeyTable != null) {
                // Masks are shown only when both SeosTag(160) and KEY_TAG are present; either
                // alone leaves the text empty. Each mask is the first 16 characters of that key's
                // hex. A shorter hex string makes substring throw, which describeCommand's
                // fallback absorbs.
                if (tagKeyTable.containsTag(SeosTag(160)) && tagKeyTable.containsTag(TlvParser.KEY_TAG)) {
                    val mask1 = HexUtils.toHex(tagKeyTable.getKeyBytes(SeosTag(160))).substring(0, 16)
                    val mask2 = HexUtils.toHex(tagKeyTable.getKeyBytes(TlvParser.KEY_TAG)).substring(0, 16)
                    masks = StringDecoder.decode("",
                        (StringKeyGamma.key() xor 0xc160dc9b.toInt()).toChar(),
                        (StringKeyBeta.key() xor 0xe2ad92d8.toInt()).toChar()) +
                        mask1 +
                        StringDecoder.decode("",
                            (StringKeyBeta.key() xor 0xe2ad9250.toInt()).toChar(),
                            (StringKeyDelta.key() xor 0x478fad1d).toChar()) +
                        StringDecoder.decode("",
                            (StringKeyGamma.key() xor 0xc160dca9.toInt()).toChar(),
                            (StringKeyAlpha.key() xor 0xb6197161.toInt()).toChar()) +
                        mask2 +
                        StringDecoder.decode("",
                            (StringKeyGamma.key() xor 0xc160dc35.toInt()).toChar(),
                            (StringKeyBeta.key() xor 0xe2ad92d8.toInt()).toChar())
                }
            }
            // Format arguments in order: prefix, mask text and header index 3.
            return String.format(StringDecoder.decode("",
                (StringKeyGamma.key() xor 0xc160dcc0.toInt()).toChar(),
                (StringKeyAlpha.key() xor 0xb6197166.toInt()).toChar()),
                adfSlot, masks, command.getHeader()[3])
        }

        val generalAuthenticateEccCommand = SeosApduFactory.generalAuthenticateEcc(defaultKeyReference)
        if (headerMatchesPrefix(generalAuthenticateEccCommand, command)) {
            var protocolVersion = ""
            val tagKeyTable: TagKeyTable? = parseResponseData(command)
            if (tagKeyTable != null) {
                // KEY_TAG is preferred over ALT_KEY_TAG, and at most one key is shown, cut to its
                // first 16 hex characters.
                if (tagKeyTable.containsTag(TlvParser.KEY_TAG)) {
                    protocolVersion = StringDecoder.decodeText("",
                        (StringKeyDelta.key() xor 0x478fad0a).toChar(),
                        (StringKeyGamma.key() xor 0xc160dca8.toInt()).toChar(),
                        (StringKeyGamma.key() xor 0xc160dc9e.toInt()).toChar()) +
                        HexUtils.toHex(tagKeyTable.getKeyBytes(TlvParser.KEY_TAG)).substring(0, 16) +
                        StringDecoder.decode("",
                            (StringKeyAlpha.key() xor 0xb61971fc.toInt()).toChar(),
                            (StringKeyAlpha.key() xor 0xb6197161.toInt()).toChar())
                } else if (tagKeyTable.containsTag(TlvParser.ALT_KEY_TAG)) {
                    protocolVersion = StringDecoder.decode("",
                        (StringKeyDelta.key() xor 0x478fad66).toChar(),
                        (StringKeyAlpha.key() xor 0xb6197166.toInt()).toChar()) +
                        HexUtils.toHex(tagKeyTable.getKeyBytes(TlvParser.ALT_KEY_TAG)).substring(0, 16) +
                        StringDecoder.decode("",
                            (StringKeyBeta.key() xor 0xe2ad927a.toInt()).toChar(),
                            (StringKeyBeta.key() xor 0xe2ad92d8.toInt()).toChar())
                }
            }
            return String.format(StringDecoder.decodeText("",
                (StringKeyDelta.key() xor 0x478fad96).toChar(),
                (StringKeyGamma.key() xor 0xc160dc81.toInt()).toChar(),
                (StringKeyDelta.key() xor 0x478fad1b).toChar()),
                adfSlot, protocolVersion, command.getHeader()[3])
        }

        val generalAuthenticateEccTerminalModeCommand = SeosApduFactory.generalAuthenticateEccTerminalMode(defaultKeyReference)
        if (headerMatchesPrefix(generalAuthenticateEccTerminalModeCommand, command)) {
            var protocolVersion = ""
            val tagKeyTable: TagKeyTable? = parseResponseData(command)
            if (tagKeyTable != null) {
                val commandData = HexUtils.toHex(command.data)
                // The whole data hex is first compared with a fixed decoded value. This test runs
                // only when TLV parsing succeeded, and it takes precedence over the key tags.
                if (commandData == StringDecoder.decode("",
                        (StringKeyBeta.key() xor 0xe2ad92e9.toInt()).toChar(),
                        (StringKeyDelta.key() xor 0x478fad1b).toChar())) {
                    protocolVersion += StringDecoder.decode("",
                        (StringKeyGamma.key() xor 0xc160dc92.toInt()).toChar(),
                        (StringKeyDelta.key() xor 0x478fad1c).toChar())
                } else if (tagKeyTable.containsTag(TlvParser.KEY_TAG)) {
                    protocolVersion = StringDecoder.decodeText("",
                        (StringKeyAlpha.key() xor 0xb619718b.toInt()).toChar(),
                        (StringKeyGamma.key() xor 0xc160dc86.toInt()).toChar(),
                        (StringKeyBeta.key() xor 0xe2ad92d0.toInt()).toChar()) +
                        HexUtils.toHex(tagKeyTable.getKeyBytes(TlvParser.KEY_TAG)).substring(0, 16) +
                        StringDecoder.decodeText("",
                            (StringKeyDelta.key() xor 0x478fadae).toChar(),
                            (StringKeyDelta.key() xor 0x478fad4c).toChar(),
                            (StringKeyDelta.key() xor 0x478fad1d).toChar())
                } else if (tagKeyTable.containsTag(TlvParser.ALT_KEY_TAG)) {
                    protocolVersion = StringDecoder.decodeText("",
                        (StringKeyAlpha.key() xor 0xb61971b1.toInt()).toChar(),
                        (StringKeyDelta.key() xor 0x478fad77).toChar(),
                        (StringKeyGamma.key() xor 0xc160dc9e.toInt()).toChar()) +
                        HexUtils.toHex(tagKeyTable.getKeyBytes(TlvParser.ALT_KEY_TAG)).substring(0, 16) +
                        StringDecoder.decodeText("",
                            (StringKeyAlpha.key() xor 0xb61971c9.toInt()).toChar(),
                            (StringKeyDelta.key() xor 0x478fad8f).toChar(),
                            (StringKeyGamma.key() xor 0xc160dc9e.toInt()).toChar())
                }
            }
            // Same argument order as the non-terminal variant: prefix, version text and header
            // index 3.
            return String.format(StringDecoder.decodeText("",
                (StringKeyGamma.key() xor 0xc160dcc6.toInt()).toChar(),
                (StringKeyGamma.key() xor 0xc160dc0f.toInt()).toChar(),
                (StringKeyGamma.key() xor 0xc160dc9b.toInt()).toChar()),
                adfSlot, protocolVersion, command.header[3])
        }

        val adminSelectAdfCommand = SeosApduFactory.adminSelectAdfCommand(adfAids)
        if (headerMatchesPrefix(adminSelectAdfCommand, command)) {
            // Lists the OIDs in the data, as for the other ADF selects.
            return adfSlot + StringDecoder.decode("",
                (StringKeyDelta.key() xor 0x478fad85).toChar(),
                (StringKeyGamma.key() xor 0xc160dc94.toInt()).toChar()) + parseSeosObjects(command.data)
        }

        val clearFileSystemCommand = SeosApduFactory.clearFileSystemCommand()
        if (headerMatchesPrefix(clearFileSystemCommand, command)) {
            // Matched on the first three header bytes only, and no data is shown.
            return adfSlot + StringDecoder.decodeText("",
                (StringKeyGamma.key() xor 0xc160dc62.toInt()).toChar(),
                (StringKeyBeta.key() xor 0xe2ad9227.toInt()).toChar(),
                (StringKeyGamma.key() xor 0xc160dc99.toInt()).toChar())
        }

        val initializeFileSystemCommand = SeosApduFactory.initializeFileSystemCommand(
            emptyBytes)
        if (headerMatchesPrefix(initializeFileSystemCommand, command)) {
            // The data is shown as raw hex.
            return adfSlot + StringDecoder.decodeText("",
                (StringKeyBeta.key() xor 0xe2ad921d.toInt()).toChar(),
                (StringKeyBeta.key() xor 0xe2ad9217.toInt()).toChar(),
                (StringKeyDelta.key() xor 0x478fad1c).toChar()) + HexUtils.toHex(command.data)
        }

        // No reference matched, so the full command is shown as hex after the prefix.
        return adfSlot + StringDecoder.decodeText("",
            (StringKeyGamma.key() xor 0xc160dcd5.toInt()).toChar(),
            (StringKeyGamma.key() xor 0xc160dc87.toInt()).toChar(),
            (StringKeyAlpha.key() xor 0xb6197163.toInt()).toChar()) + command.toHexString()
    }

    private fun formatResult(result: ApduResult): String {
        var data = ""
        // The data part gives only the byte count, never the content.
        if (result.hasData()) {
            data = String.format(StringDecoder.decode("",
                (StringKeyDelta.key() xor 0x478fad03).toChar(),
                (StringKeyDelta.key() xor 0x478fad16).toChar()), result.data().size)
        }

        // The status name is cut out of the status object's toString between two decoded markers.
        // The cut keeps the start marker itself and stops before the end marker.
        val status = result.status().toString()
        val start = status.indexOf(StringDecoder.decodeText("",
            (StringKeyGamma.key() xor 0xc160dcd6.toInt()).toChar(),
            (StringKeyDelta.key() xor 0x478fad85).toChar(),
            (StringKeyBeta.key() xor 0xe2ad92d6.toInt()).toChar()))
        val end = status.indexOf(StringDecoder.decode("",
            (StringKeyGamma.key() xor 0xc160dc9a.toInt()).toChar(),
            (StringKeyGamma.key() xor 0xc160dc9a.toInt()).toChar()))
        // If either marker is missing, indexOf returns -1 and substring throws, and describeResult
        // returns its fallback.
        val statusName = status.substring(start, end)

        // Three decoded replacements clean the extracted name. The status word hex is then
        // appended between decoded delimiters.
        val resultString = statusName
            .replace(StringDecoder.decodeText("",
                (StringKeyDelta.key() xor 0x478fad99).toChar(),
                (StringKeyBeta.key() xor 0xe2ad92f0.toInt()).toChar(),
                (StringKeyGamma.key() xor 0xc160dc9c.toInt()).toChar()), "")
            .replace(StringDecoder.decode("",
                (StringKeyGamma.key() xor 0xc160dc2c.toInt()).toChar(),
                (StringKeyGamma.key() xor 0xc160dc94.toInt()).toChar()), "")
            .replace(StringDecoder.decode("",
                (StringKeyGamma.key() xor 0xc160dc71.toInt()).toChar(),
                (StringKeyDelta.key() xor 0x478fad1f).toChar()),
                StringDecoder.decodeText("",
                    (StringKeyDelta.key() xor 0x478fadcc).toChar(),
                    (StringKeyGamma.key() xor 0xc160dc0a.toInt()).toChar(),
                    (StringKeyGamma.key() xor 0xc160dc9b.toInt()).toChar())) +
            StringDecoder.decodeText("",
                (StringKeyAlpha.key() xor 0xb61971e6.toInt()).toChar(),
                (StringKeyBeta.key() xor 0xe2ad92b5.toInt()).toChar(),
                (StringKeyAlpha.key() xor 0xb6197166.toInt()).toChar()) +
            result.status().toHexString() +
            StringDecoder.decodeText("",
                (StringKeyAlpha.key() xor 0xb61971b4.toInt()).toChar(),
                (StringKeyAlpha.key() xor 0xb6197129.toInt()).toChar(),
                (StringKeyBeta.key() xor 0xe2ad92d7.toInt()).toChar())

        // The data-size text, empty when there is no data, always comes last.
        return resultString + data
    }

    /**
     * Parses the command's own data as TLV. It returns null both when there is no data and when
     * parsing throws, so callers cannot tell these cases apart.
     */
    private fun parseResponseData(command: ApduCommand): TlvParser? {
        if (this.hasData(command)) {
            try {
                return TlvParser.parse(command.data)
            } catch (e: Exception) {
                return null
            }
        }
        return null
    }

    /**
     * The reference header is rebuilt with the incoming command's secure-messaging and chaining
     * flags so both headers are built under the same flags. Every header byte must then be equal.
     */
    private fun headerMatches(header: ApduCommand, command: ApduCommand): Boolean {
        val actualHeader = header.copyWithoutData(command.usesSecureMessaging(), command.isChained()).getHeader()
        return command.header.contentEquals(actualHeader)
    }

    /**
     * A null or zero-length data array both count as no data.
     */
    private fun hasData(command: ApduCommand): Boolean {
        return command.getData() != null && command.getData().isNotEmpty()
    }

    /**
     * True when the headers are equal or share their first three bytes.
     */
    private fun headerMatchesPrefix(header: ApduCommand, command: ApduCommand): Boolean {
        // Falls back to the first three header bytes, so a differing fourth byte still matches.
        // For example, expected [A, B, C, 1] and actual [A, B, C, 7] match, while a difference in
        // any of the first three bytes does not.
        val expectedHeader = header.copyWithoutData(command.usesSecureMessaging(), command.isChained()).getHeader()
        val actualHeader = command.header
        if (actualHeader.contentEquals(expectedHeader)) {
            return true
        }
        return byteArrayOf(expectedHeader[0], expectedHeader[1], expectedHeader[2])
            .contentEquals(byteArrayOf(actualHeader[0], actualHeader[1], actualHeader[2]))
    }

    /**
     * Formats the tag number and the data hex of the first Seos object. It returns an empty string
     * when there is no data or reading fails with IOException.
     */
    private fun formatTagAndData(command: ApduCommand): String {
        val seosObject = readSeosObject(command)
        if (seosObject != null) {
            return String.format(StringDecoder.decode("",
                (StringKeyAlpha.key() xor 0xb6197191.toInt()).toChar(),
                (StringKeyBeta.key() xor 0xe2ad92d7.toInt()).toChar()),
                seosObject.seosTag().tag(), HexUtils.toHex(seosObject.seosData()))
        }
        return ""
    }

    private fun oidToDottedString(oid: Oid): String {
        // BouncyCastle parses the TLV-encoded OID and its id is the dotted-decimal text. Malformed
        // encodings throw here and reach describeCommand's catch.
        return ASN1ObjectIdentifier.getInstance(oid.tlvEncode()).id
    }

    /**
     * Only IOException is caught here. Other exceptions from SeosInputStream propagate to
     * describeCommand.
     */
    private fun readSeosObject(command: ApduCommand): SeosObject? {
        if (this.hasData(command)) {
            try {
                return SeosInputStream(command.data).readObject()
            } catch (e: IOException) {
                return null
            }
        }
        return null
    }

    private fun parseSeosObjects(data: ByteArray): String {
        try {
            val seosInputStream = SeosInputStream(data)
            // generateSequence stops at the first null from readObject. The sequence is lazy, so
            // all reading happens inside joinToString, within this try.
            return generateSequence { seosInputStream.readObject() }
                .mapNotNull { seosObject ->
                    when (seosObject) {
                        is Oid -> oidToDottedString(seosObject)
                        else -> {
                            StringDecoder.decode("",
                                (StringKeyAlpha.key() xor 0xb6197106.toInt()).toChar(),
                                (StringKeyAlpha.key() xor 0xb6197164.toInt()).toChar()) +
                                seosObject.simpleNameOf()
                            // Objects other than Oid map to null and are left out of the joined
                            // text, so data with no OIDs gives an empty string.
                            null
                        }
                    }
                }
                .joinToString(StringDecoder.decode("",
                    (StringKeyGamma.key() xor 0xc160dcbb.toInt()).toChar(),
                    (StringKeyAlpha.key() xor 0xb6197166.toInt()).toChar()))
        } catch (e: IOException) {
            // An IOException at any point replaces the whole result with this text, even when
            // earlier objects were read.
            return StringDecoder.decode("",
                (StringKeyBeta.key() xor 0xe2ad92b3.toInt()).toChar(),
                (StringKeyAlpha.key() xor 0xb619716f.toInt()).toChar())
        }
    }
}
