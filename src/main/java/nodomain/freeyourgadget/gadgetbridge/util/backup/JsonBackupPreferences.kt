/*
 * One SharedPreferences file as JSON in a backup: each key maps to {"type": ..., "value": ...}, so
 * a restore puts every value back with the type it was stored with.
 */
package nodomain.freeyourgadget.gadgetbridge.util.backup

import android.content.SharedPreferences
import java.io.InputStream
import org.json.JSONArray
import org.json.JSONObject

class JsonBackupPreferences(val preferences: Map<String, PreferenceValue>) {
    /**
     * Each subclass fixes the type tag written to JSON and the Editor method used on restore. A
     * tag must match a case in fromJson, or restored entries of that type are dropped.
     */
    sealed class PreferenceValue(val type: String, val value: Any) {
        abstract fun put(editor: SharedPreferences.Editor, key: String)
    }

    class BooleanPreferenceValue(value: Boolean) : PreferenceValue("Boolean", value) {
        override fun put(editor: SharedPreferences.Editor, key: String) { editor.putBoolean(key, value as Boolean) }
    }

    class FloatPreferenceValue(value: Float) : PreferenceValue("Float", value) {
        override fun put(editor: SharedPreferences.Editor, key: String) { editor.putFloat(key, value as Float) }
    }

    class IntegerPreferenceValue(value: Int) : PreferenceValue("Integer", value) {
        override fun put(editor: SharedPreferences.Editor, key: String) { editor.putInt(key, value as Int) }
    }

    class LongPreferenceValue(value: Long) : PreferenceValue("Long", value) {
        override fun put(editor: SharedPreferences.Editor, key: String) { editor.putLong(key, value as Long) }
    }

    class StringPreferenceValue(value: String) : PreferenceValue("String", value) {
        override fun put(editor: SharedPreferences.Editor, key: String) { editor.putString(key, value as String) }
    }

    class StringSetPreferenceValue(value: Set<String>) : PreferenceValue("StringSet", value) {
        /**
         * The cast is unchecked because value is typed Any, but the constructor only accepts a
         * Set<String>.
         */
        @Suppress("UNCHECKED_CAST")
        override fun put(editor: SharedPreferences.Editor, key: String) { editor.putStringSet(key, value as Set<String>) }
    }

    fun toJson(): String {
        val json = JSONObject()
        for ((key, pref) in preferences) {
            // A string set is written as a JSON array of strings, which fromJson reads back with
            // getJSONArray. Every other value is put as it is.
            val value = if (pref is StringSetPreferenceValue) JSONArray((pref.value as Set<*>).toList()) else pref.value
            json.put(key, JSONObject().put("type", pref.type).put("value", value))
        }
        return json.toString()
    }

    /** Replaces the whole file with these values; false when the commit fails. */
    fun importInto(sharedPreferences: SharedPreferences): Boolean {
        // Calling clear on the same editor removes keys that are absent from the backup. A commit
        // applies the clear before the puts, so the restored keys remain.
        val editor = sharedPreferences.edit().clear()
        for ((key, pref) in preferences) pref.put(editor, key)
        // commit writes synchronously and returns whether the write succeeded, which is passed on
        // to the caller.
        return editor.commit()
    }

    companion object {
        /** Null for an empty stream; a value of an unknown type is left out. */
        @JvmStatic
        fun fromJson(stream: InputStream): JsonBackupPreferences? {
            // Reads the whole stream into memory as UTF-8. The stream is not closed here, so the
            // caller keeps ownership of it.
            val text = stream.readBytes().toString(Charsets.UTF_8)
            // A stream holding only whitespace also gives null.
            if (text.isBlank()) return null
            // Malformed JSON throws a JSONException out of fromJson. So does an entry that is not
            // an object, lacks "type" or "value", or has a value of the wrong kind.
            val json = JSONObject(text)
            val map = LinkedHashMap<String, PreferenceValue>()
            for (key in json.keys()) {
                val entry = json.getJSONObject(key)
                // For example, {"a":{"type":"Integer","value":3}} becomes
                // IntegerPreferenceValue(3), while a type such as "Double" skips the key. The
                // LinkedHashMap keeps the order in which keys() yields the keys.
                map[key] = when (entry.getString("type")) {
                    "Boolean" -> BooleanPreferenceValue(entry.getBoolean("value"))
                    "Float" -> FloatPreferenceValue(entry.getDouble("value").toFloat())
                    "Integer" -> IntegerPreferenceValue(entry.getInt("value"))
                    "Long" -> LongPreferenceValue(entry.getLong("value"))
                    "String" -> StringPreferenceValue(entry.getString("value"))
                    "StringSet" -> entry.getJSONArray("value").let { array ->
                        StringSetPreferenceValue((0 until array.length()).mapTo(HashSet()) { array.getString(it) })
                    }
                    else -> continue
                }
            }
            return JsonBackupPreferences(map)
        }
    }
}
