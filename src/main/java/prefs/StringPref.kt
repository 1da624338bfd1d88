/*
 * The delegate keeps no copy: every read goes to getString, and the property's own name is
 * ignored, so only key decides where the value is stored.
 */
package prefs

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A nullable string stored under [key]: reading gives the stored value or null, writing null
 * removes the key.
 */
fun SharedPreferences.stringPref(key: String): ReadWriteProperty<Any?, String?> =
    object : ReadWriteProperty<Any?, String?> {
        override fun getValue(thisRef: Any?, property: KProperty<*>): String? = getString(key, null)

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: String?) {
            val editor = edit()
            // Removing the key instead of storing null lets later reads fall back to getString's
            // null default.
            if (value == null) editor.remove(key) else editor.putString(key, value)
            editor.apply()
        }
    }
