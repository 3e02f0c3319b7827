/*
 * Routes HCE packets through a ProtocolStack chosen by the announced stack version and reports the
 * unlock outcome to the user callback. processPacket hands each packet to the stack, which is
 * built with this coordinator as both key parser and callback. parseKey turns identity bytes into
 * retrieve params, fetches the DigitalKey and stores the params, the key and a hex snapshot of it.
 * When onKeyTagProcessed fires, processKeyResult uses that stored state, together with the last
 * code from onError, to report an update, success or failure.
 */
package com.oblevex.justinmobile.obscured

import com.oblevex.justinmobile.sdk.common.DigitalKeyRetrieveParams
import com.oblevex.justinmobile.sdk.common.OpResult
import com.oblevex.justinmobile.sdk.hce.JustinHceBase
import com.oblevex.justinmobile.sdk.model.DigitalKey
import com.oblevex.justinmobile.sdk.util.commons.util.logger.ILogger
import com.oblevex.justinmobile.sdk.util.commons.util.logger.LoggerFactory

/**
 * It implements both DigitalKeyParser and StackCallback so that it can be passed to ProtocolStack
 * for both roles.
 */
open class HceStackCoordinator(private val stackVersion: StackVersion, private val keyRetriever: InternalDigitalKeyRetriever): DigitalKeyParser, StackCallback
{
    // Null when the version is unknown or after releaseStack; processPacket then throws.
    private var stack : ProtocolStack? = null
    private val logger = LoggerFactory.getLogger(HceStackCoordinator::class.java)

    /* ---------------

    Auditing data

    --------------- */

    //
    // Data gathered while retrieving the key, used when reporting the result.
    //
    private var retrieveParams: DigitalKeyRetrieveParams? = null
    // Set by parseKey and read by processKeyResult, so a key tag processed before parseKey
    // succeeds is only logged.
    private var digitalKey : DigitalKey? = null
    // The key's hex form taken at parse time; a different hex form later means the key's content
    // changed after parsing.
    private var hexData : String? = null

    /* ---------------

    Layer lifecycle

    --------------- */

    init
    {
        logger.debug("Initializing HceStackCoordinator layer")

        // STACK_0100 and STACK_0200 share the same ProtocolStack; they differ only in how parseKey
        // reads the identity data.
        when (stackVersion)
        {
            StackVersion.STACK_0100,
            StackVersion.STACK_0200 -> {
                stack = ProtocolStack(this, this)
                logger.debug("HceStackCoordinator booting JustIN Mobile Protocol v1")
            }
            // No stack is created here, so every processPacket call on this coordinator fails with
            // ProtocolException.
            StackVersion.STACK_UNKNOWN -> logger.error("HceStackCoordinator error: Unknown stack version")
            else -> {}
        }

        logger.debug("HceStackCoordinator layer initialized")
    }

    fun processPacket(packet: ByteArray): ByteArray
    {
        return stack?.transform(packet) ?: throw ProtocolException("HceStackCoordinator error: NO stack initialized")
    }

    fun releaseStack()
    {
        // The stack is built only in init, so after release this coordinator cannot process
        // packets again.
        stack = null
    }

    /* ---------------

    StackCallback members

    --------------- */

    override fun onKeyTagProcessed()
    {
        processKeyResult()
    }

    // Defaults to 400 until onError reports a code; it becomes the failure reported when the key
    // has no usable audit data.
    private var lastErrorCode: Int = 400
    // Always throws UnsupportedOperationException, whatever the coordinator's state.
    override fun getKey(): DigitalKey
    {
        // In this version we only support rw keys
        throw UnsupportedOperationException("This version only supports rw keys")
    }

    override fun onError(errorCode: Int)
    {
        lastErrorCode = errorCode
    }

    /* ---------------------------------

    Result reporting

    The processKeyResult method reads the audit tag of the retrieved
    digital key and reports the outcome to the user result callback.

    --------------------------------- */

    private fun processKeyResult()
    {
        // Guards against the tag being processed before parseKey stored a key.
        if (digitalKey == null)
        {
            logger.debug("HceStackCoordinator error: Process completed prior to obtaining a key")
            return
        }

        val digitalKey = digitalKey

        // Without an audit tag there is nothing to report, so no callback is invoked at all.
        if (digitalKey?.containsKeyTag(TagId(CommandTags.auditTag)) != true)
        {
            logger.error("HceStackCoordinator error: Key doesn't contain no result nor audit data!")
            return
        }

        val callback = JustinHceBase.resultCallback

        if (callback == null)
        {
            logger.error("HceStackCoordinator error: No user callback defined!")
            return
        }
        else if (retrieveParams == null)
        {
            logger.error("HceStackCoordinator error: Unlocking failed prior to selecting a key!")
            return
        }

        val tag = digitalKey.getKeyTag(TagId(CommandTags.auditTag))

        // The comparison ignores case. When the key's hex form has changed since parseKey and the
        // callback is a DigitalKeyCallback, the updated key is reported before the outcome.
        if (!hexData!!.equals(digitalKey.buildHexData(), true) && callback is DigitalKeyCallback)
            callback.onDigitalKeyUpdated(digitalKey, retrieveParams!!)

        // An audit tag with null or empty data falls through to the lastErrorCode failure below.
        val data = tag?.data
        if (data != null && data.isNotEmpty())
        {
            // Audit data present: build the response from it

            val builder = AuditPayloadBuilder(data)
            val rsp = builder.response
            // Accepted and rejected results both count as a completed operation and go to
            // onSuccess; any other group is mapped to a failure.
            val opResultGroup = OpResult.getGroup(rsp.opResult)

            if (opResultGroup == OpResult.Group.ACCEPTED || opResultGroup == OpResult.Group.REJECTED)
            {
                callback.onSuccess(rsp)
                return
            }
            else
            {
                callback.onFailure(OpResultMapper.mapOpResult(rsp.opResult))
                return
            }
        }

        callback.onFailure(OpResultMapper.mapOpResult(lastErrorCode))
    }

    /* -----------------------------

    Digital key retrieve process

    ----------------------------- */

    // DigitalKeyParser member

    override fun parseKey(data: ByteArray): Pair<DigitalKey, Boolean>
    {
        // The first byte of data is skipped before DeviceIdentity reads it; STACK_0100 yields only
        // an installation id, while STACK_0200 adds a unit id. Any parse error is rethrown as
        // UnsupportedOperationException.
        val keyParams = try
        {
            when(stackVersion)
            {
                StackVersion.STACK_0100 ->
                {
                    // Transform into temporary (flat) data structure
                    val params = DeviceIdentity(data.drop(1).toByteArray(), ProtocolVersion.VERSION_NFC_1).installationId
                    DigitalKeyRetrieveParams(params)
                }
                StackVersion.STACK_0200 ->
                {
                    // Transform into temporary (flat) data structure
                    val versionParser = DeviceIdentity(data.drop(1).toByteArray(), ProtocolVersion.VERSION_NFC_2)
                    DigitalKeyRetrieveParams(versionParser.installationId, versionParser.unitId)
                }
                else -> null
            }
        }
        catch (_: Throwable)
        {
            throw UnsupportedOperationException("This version only supports rw keys")
        }

        // Stored even when null, which replaces params from any earlier call.
        retrieveParams = keyParams

        // Obtain key
        val digitalKey = try
        {
            // A null keyParams (any version other than the two above) fails here, and like any
            // retriever error it is rethrown as ProtocolException.
            keyRetriever.retrieve(keyParams!!)
        }
        catch (_: Throwable)
        {
            throw ProtocolException("Cannot retrieve Key: KeyRetriever returned null")
        }

        this.digitalKey = digitalKey
        // processKeyResult compares this snapshot with the key's later hex form to detect updates.
        hexData = digitalKey!!.buildHexData()

        // The flag is read from JustinHceBase at parse time and returned with the key.
        return Pair(digitalKey, JustinHceBase.isDigitalKeyInRWMode)
    }
}
