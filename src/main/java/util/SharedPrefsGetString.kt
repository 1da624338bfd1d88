package util

import android.content.SharedPreferences

/** The string stored under [key]; null when there is none. */
fun SharedPreferences.getString(key: String): String? = getString(key, null)
