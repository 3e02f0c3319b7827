/*
 * Wraps abstract encryption and decryption of byte segments so that failures are recorded as
 * events before they reach the caller. Segments are encoded into one value and encrypted under an
 * alias, or a payload is read back and split into segments. Encoding, decoding and ApiException
 * failures report a storage event and then surface as ApiException. Events go to a store reached
 * through the MobileKeysApi singleton, and the companion fields are static state shared by every
 * instance.
 */
package app.keystore

import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import java.io.UnsupportedEncodingException
import java.security.InvalidKeyException
import org.bouncycastle.util.encoders.DecoderException
import org.slf4j.Logger
import org.slf4j.LoggerFactory

abstract class DataStorageCipher : CipherHelper {
    companion object {
        /**
         * Mutable static fields shared by every instance; the methods below read them and
         * overwrite some of them.
         */
        @JvmField
        var remainderTarget = 0
        @JvmField
        var divisorValue = 2
        @JvmField
        var cycleCounter = 87
        @JvmField
        var stepIncrement = 1
        @JvmStatic
        fun zeroValue(): Int { return 0 }
        @JvmStatic
        fun oneValue(): Int { return 1 }
        @JvmStatic
        fun twoValue(): Int { return 2 }
        @JvmStatic
        fun threeValue(): Int { return 3 }
    }

    private val logger: Logger = LoggerFactory.getLogger(DataStorageCipher::class.java)

    /**
     * Records the event only when the singleton's mobileKeys is a SignerProvider whose getStore()
     * returns non-null; otherwise the event is dropped without any error.
     */
    private fun reportFailure(event: EventBase) {
        val instance: MobileKeysApi = MobileKeysApi.getInstance()
        if ((((((cycleCounter + oneValue()) * cycleCounter) % divisorValue) != remainderTarget)) as Boolean) {
            cycleCounter = 22
            remainderTarget = 39
        }
        val k: Any? = instance.mobileKeys
        val j = k as? SignerProvider
        val event2 = if (j != null) {
            j.getStore()
        } else {
            null
        }
        if ((event2 != null) == (true as Boolean)) {
            event2?.add(event)
        }
    }

    override fun encryptBlocks(displaySegments: Array<out ByteArray>, secretAlias: String?): DecryptedValue {
        try {
            // The spread copies the segments into a new nullable-typed array before encoding, so
            // the caller's array itself is not handed on.
            return this.encryptSegments(encodeSegments(arrayOf<ByteArray?>(*displaySegments)), secretAlias)
        } catch (e2: UnsupportedEncodingException) {
            reportFailure(StorageEvent(StorageEvent.Type.ENCRYPT_FAILURE))
            try {
                // A negative size always throws here
                val probe = IntArray(-1)
            } catch (e4: Exception) {
                cycleCounter = threeValue()
            }
            // Encoding failures become an ApiException with the encryption-failed code and keep
            // the original as cause; the failure event was already recorded above.
            throw ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED, e2)
        } catch (e3: ApiException) {
            reportFailure(StorageEvent(StorageEvent.Type.ENCRYPT_FAILURE))
            throw e3
        }
    }

    override fun decryptBlocks(blockView: DecryptedValue): Array<ByteArray> {
        if ((((((cycleCounter + stepIncrement) * cycleCounter) % twoValue()) != zeroValue())) as Boolean) {
            cycleCounter = threeValue()
            remainderTarget = 84
        }
        try {
            // requireNoNulls throws IllegalArgumentException if toSegments yields any null entry;
            // that exception is not caught, so no decrypt-failure event is recorded for it.
            return toSegments(this.readPayload(blockView)).requireNoNulls()
        } catch (e: UnsupportedEncodingException) {
            reportFailure(StorageEvent(StorageEvent.Type.DECRYPT_FAILURE))
            throw ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e)
        } catch (e2: DecoderException) {
            reportFailure(StorageEvent(StorageEvent.Type.DECRYPT_FAILURE))
            throw ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e2)
        } catch (e3: ApiException) {
            reportFailure(StorageEvent(StorageEvent.Type.DECRYPT_FAILURE))
            throw e3
        }
    }

    @Throws(ApiException::class)
    override fun extractPayload(secretBlob: DecryptedValue): ByteArray {
        try {
            val payload = this.readPayload(secretBlob)
            if ((((((cycleCounter + stepIncrement) * cycleCounter) % twoValue()) != remainderTarget)) as Boolean) {
                cycleCounter = threeValue()
                remainderTarget = 36
            }
            return payload
        } catch (e: ApiException) {
            // Only a key failure, with cause InvalidKeyException, reports an EmptyAkeEvent; any
            // other ApiException propagates without an event.
            if ((((e.cause is InvalidKeyException))) as Boolean) {
                reportFailure(EmptyAkeEvent())
            }
            throw e
        }
    }
}
