package app.keystore

import android.content.Context
import android.content.SharedPreferences

object SharedPreferencesProvider {
    @JvmStatic
    fun providePreferences(context: Context): SharedPreferences = PreferencesProvider.fromContext(context)
}
