package com.oblevex.justinmobile.obscured

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES encryption of the protocol data.
 */
internal object AesCipher {
    enum class Mode { CBC, ECB }

    enum class Padding { NoPadding, PKCS5Padding }

    /** The all-zero initialisation vector. */
    fun iv(): ByteArray = ByteArray(16)

    fun encrypt(data: ByteArray, key: ByteArray?, iv: ByteArray, mode: Mode, padding: Padding = Padding.NoPadding): ByteArray =
        cipher(Cipher.ENCRYPT_MODE, key, iv, mode, padding).doFinal(data)

    fun decrypt(data: ByteArray, key: ByteArray?, iv: ByteArray, mode: Mode, padding: Padding = Padding.NoPadding): ByteArray =
        cipher(Cipher.DECRYPT_MODE, key, iv, mode, padding).doFinal(data)

    private fun cipher(opMode: Int, key: ByteArray?, iv: ByteArray, mode: Mode, padding: Padding): Cipher {
        requireNotNull(key) { "No AES key" }
        val cipher = Cipher.getInstance("AES/${mode.name}/${padding.name}")
        if (mode == Mode.CBC) {
            cipher.init(opMode, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
        } else {
            cipher.init(opMode, SecretKeySpec(key, "AES"))
        }
        return cipher
    }
}
