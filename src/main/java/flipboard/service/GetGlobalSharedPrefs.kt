package flipboard.service

import android.content.SharedPreferences

/** The app's settings ("flipboard_settings"), as a top-level call for Kotlin callers. */
fun getGlobalSharedPrefs(): SharedPreferences = GlobalPrefs.getGlobalSharedPrefs()

/** The settings kept out of backups ("flipboard_settings_no_backup"). */
fun getGlobalNoBackupSharedPrefs(): SharedPreferences = GlobalPrefs.getGlobalNoBackupSharedPrefs()
