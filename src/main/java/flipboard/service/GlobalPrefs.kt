/*
 * Opens three named SharedPreferences files lazily from the app context, so none is opened until
 * first read, and exposes each as a top-level property and through the GlobalPrefs object. Every
 * accessor reads the same lazy holders, so all names for one file give the same instance. Several
 * GlobalPrefs methods are aliases for flipboard_settings, and getConfig forwards to
 * ConfigSettingProvider.
 */
package flipboard.service

import android.content.SharedPreferences

/**
 * Kotlin's lazy is synchronized by default, so concurrent first reads open the file once; mode 0
 * is Context.MODE_PRIVATE.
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

/**
 * The same preferences for callers that reach them through the GlobalPrefs name.
 */
object GlobalPrefs {
    @JvmStatic
    fun getGlobalSharedPrefs(): SharedPreferences = globalSharedPrefsLazy.value

    @JvmStatic
    fun getGlobalUserSharedPrefs(): SharedPreferences = globalUserSharedPrefsLazy.value

    @JvmStatic
    fun getGlobalNoBackupSharedPrefs(): SharedPreferences = globalNoBackupSharedPrefsLazy.value

    val globalSharedPrefs: SharedPreferences
        /**
         * Renamed for JVM callers so this getter does not clash with getGlobalSharedPrefs above.
         */
        @JvmName("globalSharedPrefsProperty") get() = globalSharedPrefsLazy.value

    /** The current server settings (config.json), for callers that reach them from here. */
    @JvmStatic
    fun getConfig(): flipboard.model.ConfigSetting = ConfigSettingProvider.setting

    /** The global preferences, where the developer overrides are kept too. */
    @JvmStatic
    fun debugPrefs(): SharedPreferences = globalSharedPrefsLazy.value

    @JvmStatic
    fun sharedPrefs(): SharedPreferences = globalSharedPrefsLazy.value

    @JvmStatic
    fun sharedPreferences(): SharedPreferences = globalSharedPrefsLazy.value

    @JvmStatic
    fun getSharedPreferences(): SharedPreferences = globalSharedPrefsLazy.value
}
