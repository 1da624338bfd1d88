package prefs

import android.content.SharedPreferences

/**
 * A copy of the string set stored under [key], or null when there is none. The copy may be
 * changed freely; SharedPreferences' own set must not be.
 */
fun SharedPreferences.readStringSet(key: String): Set<String>? = getStringSet(key, null)?.toSet()
