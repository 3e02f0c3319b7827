package com.oblevex.justinmobile.sdk.hce

import android.nfc.cardemulation.HostApduService
import android.os.Bundle
import com.oblevex.justinmobile.obscured.Backend
import com.oblevex.justinmobile.obscured.BackendStateHolder
import com.oblevex.justinmobile.obscured.HceStackCoordinator
import com.oblevex.justinmobile.obscured.StackVersion
import com.oblevex.justinmobile.obscured.StackVersionDetector
import com.oblevex.justinmobile.sdk.util.commons.util.logger.LoggerFactory

/**
 * NFC host card emulation service of the SDK: the SELECT AID of a reader picks the protocol stack, the following
 * APDUs go through it, and the result is reported when the reader leaves.
 */
open class JustinHceService : HostApduService() {
    private val logger = LoggerFactory.getLogger(JustinHceService::class.java)
    private var coordinator: HceStackCoordinator? = null

    override fun processCommandApdu(commandApdu: ByteArray, extras: Bundle?): ByteArray {
        if (!BackendStateHolder.isRunning(Backend.HCE)) return STATUS_FAILED
        if (commandApdu.size > 1 && commandApdu[1] == SELECT_INSTRUCTION) {
            val version = StackVersionDetector().determineStackVersion(commandApdu)
            val retriever = JustinHceBase.keyRetriever
            if (version == StackVersion.STACK_UNKNOWN || retriever == null) return version.getStackBytes()
            coordinator = HceStackCoordinator(version, retriever)
            return version.getStackBytes()
        }
        val stack = coordinator ?: return STATUS_FAILED
        return try {
            stack.processPacket(commandApdu)
        } catch (e: Exception) {
            logger.error("HCE packet error: ${e.localizedMessage}")
            STATUS_FAILED
        }
    }

    override fun onDeactivated(reason: Int) {
        coordinator?.let {
            it.onKeyTagProcessed()
            it.releaseStack()
        }
        coordinator = null
    }

    private companion object {
        const val SELECT_INSTRUCTION = 0xA4.toByte()
        val STATUS_FAILED = byteArrayOf(0x6F, 0x00)
    }
}
