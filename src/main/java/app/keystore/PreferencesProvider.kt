package app.keystore

import android.content.Context
import android.content.SharedPreferences
import java.io.IOException
import java.security.GeneralSecurityException

/** Opens the SDK's preference files. */
object PreferencesProvider {
    private const val DEFAULT_NAME = "mobilekeys"

    @JvmStatic
    @Throws(GeneralSecurityException::class, IOException::class)
    fun open(context: Context, name: String, keyAlias: String): SharedPreferences =
        KeystoreEncryptedPreferences.create(context, name, keyAlias)

    @JvmStatic
    @Throws(GeneralSecurityException::class, IOException::class)
    fun getSharedPreferences(context: Context, name: String, keyAlias: String): SharedPreferences = open(context, name, keyAlias)

    @JvmStatic
    fun fromContext(context: Context): SharedPreferences = context.getSharedPreferences(DEFAULT_NAME, Context.MODE_PRIVATE)
}
