package util

import android.content.SharedPreferences

/**
 * The string stored under [key], or null when nothing is stored there.
 */
fun SharedPreferences.getStringOrNull(key: String): String? = getString(key, null)
