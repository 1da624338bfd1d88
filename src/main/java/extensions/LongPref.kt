/*
 * Builds a delegate that reads and writes a Long in SharedPreferences on every access, keeping no
 * cached copy.
 */
package extensions

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A Long property kept in [prefs] under the property's name; reads give [default] until a value
 * has been written.
 */
fun longPref(prefs: SharedPreferences, default: Long = 0L): ReadWriteProperty<Any?, Long> =
    object : ReadWriteProperty<Any?, Long> {
        // Each read goes to prefs, so writes made elsewhere under the same key show up, and
        // renaming the property changes the key.
        override fun getValue(thisRef: Any?, property: KProperty<*>): Long =
            prefs.getLong(property.name, default)

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: Long) {
            // apply() writes to disk in the background, but the next read sees the new value at
            // once.
            prefs.edit().putLong(property.name, value).apply()
        }
    }
