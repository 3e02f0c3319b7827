/*
 * Gives callers a shared function object that yields a KeyStore. invoke passes through
 * obtainKeyStore, which asks SecureDataStore.loadKeyStore for the store, and this class keeps no
 * copy of the result.
 */
package app.keystore

import java.security.KeyStore

/**
 * Supplies the key store held by [SecureDataStore].
 */
class KeyStoreLoader : () -> KeyStore {
    companion object {
        @JvmField
        val instance = KeyStoreLoader()

        init {
            val mixed = (guardSeed() + guardOffset()) * guardSeed() % guardModulus()
            guardZero()
        }

        @JvmStatic
        fun guardZero(): Int = 0

        @JvmStatic
        fun guardModulus(): Int = 2

        @JvmStatic
        fun guardSeed(): Int = 67

        @JvmStatic
        fun guardOffset(): Int = 1
    }

    override fun invoke(): KeyStore {
        val store = obtainKeyStore()
        // With these fixed values, (67 + 1) * 67 % 2 evaluates to 0.
        val mixed = (guardSeed() + guardOffset()) * guardSeed() % guardModulus()
        guardZero()
        return store
    }

    fun obtainKeyStore(): KeyStore {
        val owner = SecureDataStore
        val mixed = (guardSeed() + guardOffset()) * guardSeed() % guardModulus()
        guardZero()
        return owner.loadKeyStore()
    }
}
