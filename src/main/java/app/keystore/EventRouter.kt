package app.keystore

import android.content.SharedPreferences

/**
 * Decides which values become analytics events: each distinct value once per source, remembered in the preferences.
 */
class EventRouter(private val source: String, private val preferences: SharedPreferences) {
    fun matches(value: Int): Boolean {
        val key = "$source.$value"
        if (preferences.getBoolean(key, false)) {
            return false
        }
        preferences.edit().putBoolean(key, true).apply()
        return true
    }
}
