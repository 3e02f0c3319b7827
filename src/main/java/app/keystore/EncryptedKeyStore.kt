/*
 * Supplies the device key bytes to DeviceKeyStore, with readKeyFile delegating to loadOrCreateKey.
 * That method looks up a hex string in the given SharedPreferences under a computed name and
 * converts it back to bytes. If nothing is found, it takes fresh bytes from generateRandomBytes,
 * stores them as hex under a computed name, and returns them once the write succeeds.
 */
package app.keystore

import android.content.Context
import android.content.SharedPreferences
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import com.assaabloy.seos.access.internal.util.HexUtils

/**
 * Keeps the key in [SharedPreferences] as hex, generating and saving a random one
 * when none is stored yet.
 */
class EncryptedKeyStore(context: Context, private val preferences: SharedPreferences) : DeviceKeyStore(context) {
    override fun readKeyFile(): ByteArray = loadOrCreateKey()

    fun loadOrCreateKey(): ByteArray {
        val stored = preferences.getString(
            StringDecoder.decodeWithTwoKeys(
                "",
                (XorKeyD.keyPart1() xor 0x478fad6a).toChar(),
                (XorKeyA.keyPart3() xor 0xe2ad92d6.toInt()).toChar()
            ),
            null
        )
        // getString returns null when nothing is stored under that name, so only an existing value
        // is parsed from hex here.
        if (stored != null) {
            return HexUtils.toBytes(stored)
        }
        return generateRandomBytes().apply {
            val editor = preferences.edit()
            val s = HexUtils.toHex(this)
            // commit writes synchronously and returns false on failure, which gives this check a
            // result to test.
            if (!editor.putString(
                    StringDecoder.decodeWithTwoKeys(
                        "",
                        (CharKeyToken.keyPart2() xor 0xb6197193.toInt()).toChar(),
                        (CharKeyToken.keyPart2() xor 0xb6197161.toInt()).toChar()
                    ),
                    s
                ).commit()
            )
                // A failed commit throws, so a newly generated key is returned only after it has
                // been saved.
                throw ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED)
        }
    }

    companion object {
        @JvmField
        val TAG: String = StringDecoder.decodeWithThreeKeys(
            "",
            (CharKeyToken.keyPart2() xor 0xb6197120.toInt()).toChar(),
            (XorKeyD.keyPart1() xor 0x478fadff).toChar(),
            (XorKeyA.keyPart3() xor 0xe2ad92d0.toInt()).toChar()
        )
    }
}
