/*
 * Each delegate reads and writes prefs on every access and caches nothing, so changes made
 * elsewhere show up at once.
 */
package prefs

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Property delegates that keep their value in [SharedPreferences].
 */
object SharedPrefsDelegates {

    /**
     * A Boolean stored in [prefs] under [key] (the property's name when null); reads [defaultValue]
     * while nothing is stored.
     */
    @JvmStatic
    fun boolean(
        prefs: SharedPreferences,
        key: String? = null,
        defaultValue: Boolean = false
    ): ReadWriteProperty<Any?, Boolean> = object : ReadWriteProperty<Any?, Boolean> {
        // With key null, a property declared as var hints by boolean(prefs) is stored under
        // "hints".
        override fun getValue(thisRef: Any?, property: KProperty<*>): Boolean =
            prefs.getBoolean(key ?: property.name, defaultValue)

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: Boolean) {
            // apply writes to disk in the background, but the in-memory value that reads see
            // changes at once.
            prefs.edit().putBoolean(key ?: property.name, value).apply()
        }
    }
}
