/*
 * Keeps one shared store over a private SharedPreferences file, and reads and writes its values as
 * JSON through the app's Gson, so any value Gson can map can be kept under a string key.
 */
package flipboard.io

import android.content.Context
import android.content.SharedPreferences
import flipboard.service.FlipboardManager
import json.JsonUtil
import java.lang.reflect.Type

/**
 * Small values the app keeps across runs (such as the cached favorites and their version), each
 * stored as JSON under a key.
 */
object AppStorage {
    private const val PREFS_NAME = "app_storage"

    /**
     * Opened on the first getStore call, so FlipboardManager.instance must have its app context by
     * then.
     */
    private val sharedStore: Store by lazy {
        Store(FlipboardManager.instance.appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE))
    }

    @JvmStatic
    fun getStore(): Store = sharedStore

    /** A key-value store of JSON values. */
    class Store(private val prefs: SharedPreferences) {
        /** Stores [value] as JSON under [key]. */
        fun put(key: String, value: Any?) {
            // apply() updates the in-memory value at once and writes to disk in the background, so
            // a read right after already sees the new value.
            prefs.edit().putString(key, JsonUtil.toJson(value)).apply()
        }

        /** The value under [key] read as [type] (a generic type, such as a list); null if none. */
        fun <T> read(key: String, type: Type): T? {
            val json = prefs.getString(key, null) ?: return null
            // A Type, unlike a Class, keeps type arguments such as a list's element type, which
            // Gson needs to build the right objects.
            return JsonUtil.getGson().fromJson<T>(json, type)
        }

        /** The value under [key] read as [type]; null if none. */
        fun <T> get(key: String, type: Class<T>): T? {
            val json = prefs.getString(key, null) ?: return null
            return JsonUtil.getGson().fromJson(json, type)
        }

        fun remove(key: String) {
            prefs.edit().remove(key).apply()
        }

        /** Removes every value. */
        fun clear() {
            prefs.edit().clear().apply()
        }

        /** Every key with its stored JSON text. */
        fun getAll(): MutableMap<String, Any?> = prefs.all.toMutableMap()
    }
}
