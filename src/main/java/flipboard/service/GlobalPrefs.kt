@file:JvmName("GlobalPrefs")

package flipboard.service

import android.content.SharedPreferences

/**
 * Each preferences file is opened on first access, so the app context must exist by then. Mode 0
 * is private.
 */
private val globalSharedPrefsLazy = lazy {
    AppManager.getInstance().appContext.getSharedPreferences("flipboard_settings", 0)
}
private val globalUserSharedPrefsLazy = lazy {
    AppManager.getInstance().appContext.getSharedPreferences("user_settings", 0)
}
private val globalNoBackupSharedPrefsLazy = lazy {
    AppManager.getInstance().appContext.getSharedPreferences("flipboard_settings_no_backup", 0)
}

val globalNoBackupSharedPrefs: SharedPreferences
    get() = globalNoBackupSharedPrefsLazy.value

val globalSharedPrefs: SharedPreferences
    get() = globalSharedPrefsLazy.value

val globalUserSharedPrefs: SharedPreferences
    get() = globalUserSharedPrefsLazy.value
