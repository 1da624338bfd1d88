package utils

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import prefs.SharedPrefsDelegates

/**
 * Property delegates backed by [SharedPreferences], under the name some callers use.
 */
object PrefDelegates {

    /**
     * A Boolean stored in [prefs] under [key] (the property's name when null), [defaultValue]
     * while nothing is stored.
     */
    @JvmStatic
    fun booleanPref(
        prefs: SharedPreferences,
        key: String? = null,
        defaultValue: Boolean = false
    ): ReadWriteProperty<Any?, Boolean> = SharedPrefsDelegates.boolean(prefs, key, defaultValue)
}
