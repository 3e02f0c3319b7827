package app.keystore

import android.content.Context
import android.content.SharedPreferences
import java.util.Base64

/**
 * Shared preferences whose values are encrypted with a key of the Android key store (the alias names it).
 * Each value is kept as the text of its type and value, encrypted; keys stay readable.
 */
class KeystoreEncryptedPreferences private constructor(
    private val plain: SharedPreferences,
    private val cipher: CipherHelper,
    private val alias: String
) : SharedPreferences {

    private fun seal(value: String): String {
        val sealed = cipher.encryptData(value.toByteArray(Charsets.UTF_8), alias)
        return sealed.dataText() + SEPARATOR + sealed.ivText()
    }

    private fun open(key: String?): String? {
        val stored = plain.getString(key, null) ?: return null
        val parts = stored.split(SEPARATOR)
        val data = EncryptedData(parts[0], EncryptedData.Encoding.CURRENT, parts.getOrNull(1), EncryptedData.Encoding.CURRENT, alias)
        return String(cipher.decryptData(data), Charsets.UTF_8)
    }

    private fun typed(key: String?, type: Char): String? = open(key)?.takeIf { it.isNotEmpty() && it[0] == type }?.substring(1)

    override fun getAll(): MutableMap<String, *> = plain.all.keys.associateWith { key ->
        val text = open(key)
        if (text == null || text.isEmpty()) null else parse(text[0], text.substring(1))
    }.toMutableMap()

    override fun getString(key: String?, defValue: String?): String? = typed(key, 'S') ?: defValue

    override fun getStringSet(key: String?, defValues: MutableSet<String>?): MutableSet<String>? =
        typed(key, 'T')?.let { parse('T', it) as MutableSet<String> } ?: defValues

    override fun getInt(key: String?, defValue: Int): Int = typed(key, 'I')?.toInt() ?: defValue

    override fun getLong(key: String?, defValue: Long): Long = typed(key, 'L')?.toLong() ?: defValue

    override fun getFloat(key: String?, defValue: Float): Float = typed(key, 'F')?.toFloat() ?: defValue

    override fun getBoolean(key: String?, defValue: Boolean): Boolean = typed(key, 'B')?.toBoolean() ?: defValue

    override fun contains(key: String?): Boolean = plain.contains(key)

    override fun edit(): SharedPreferences.Editor = Editor(plain.edit())

    override fun registerOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener?) =
        plain.registerOnSharedPreferenceChangeListener(listener)

    override fun unregisterOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener?) =
        plain.unregisterOnSharedPreferenceChangeListener(listener)

    private inner class Editor(private val editor: SharedPreferences.Editor) : SharedPreferences.Editor {
        private fun put(key: String?, text: String?): SharedPreferences.Editor {
            if (text == null) editor.remove(key) else editor.putString(key, seal(text))
            return this
        }

        override fun putString(key: String?, value: String?) = put(key, value?.let { "S$it" })

        override fun putStringSet(key: String?, values: MutableSet<String>?) =
            put(key, values?.let { set -> "T" + set.joinToString(",") { Base64.getEncoder().encodeToString(it.toByteArray(Charsets.UTF_8)) } })

        override fun putInt(key: String?, value: Int) = put(key, "I$value")

        override fun putLong(key: String?, value: Long) = put(key, "L$value")

        override fun putFloat(key: String?, value: Float) = put(key, "F$value")

        override fun putBoolean(key: String?, value: Boolean) = put(key, "B$value")

        override fun remove(key: String?): SharedPreferences.Editor {
            editor.remove(key)
            return this
        }

        override fun clear(): SharedPreferences.Editor {
            editor.clear()
            return this
        }

        override fun commit(): Boolean = editor.commit()

        override fun apply() = editor.apply()
    }

    companion object {
        private const val SEPARATOR = ":"

        private fun parse(type: Char, text: String): Any? = when (type) {
            'S' -> text
            'T' -> text.split(",").filter { it.isNotEmpty() }
                .mapTo(HashSet()) { String(Base64.getDecoder().decode(it), Charsets.UTF_8) }
            'I' -> text.toInt()
            'L' -> text.toLong()
            'F' -> text.toFloat()
            'B' -> text.toBoolean()
            else -> null
        }

        @JvmStatic
        fun create(context: Context, name: String, keyAlias: String): SharedPreferences {
            val plain = context.getSharedPreferences(name, Context.MODE_PRIVATE)
            return KeystoreEncryptedPreferences(plain, SecureDataStore(plain), keyAlias)
        }
    }
}
