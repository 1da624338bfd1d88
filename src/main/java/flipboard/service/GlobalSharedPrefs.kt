package flipboard.service

import android.content.SharedPreferences

/** The app's settings ("flipboard_settings"), the same store as [GlobalPrefs.getGlobalSharedPrefs]. */
fun globalSharedPrefs(): SharedPreferences = GlobalPrefs.getGlobalSharedPrefs()
