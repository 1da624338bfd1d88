/*
 * Opens the app's three named private preference files. Each getter returns the SharedPreferences
 * for one fixed file name, so callers that use the same getter read and write the same store.
 */
package app.prefs

import android.content.Context
import android.content.SharedPreferences

/**
 * Provides access to shared preferences.
 */
object SharedPreferencesProvider {
    private const val USER_SETTINGS = "user_settings"
    private const val UID_PREFS = "uid-prefs"
    private const val FLIPBOARD_SETTINGS = "flipboard_settings"

    private fun openPreferences(context: Context, name: String): SharedPreferences {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE)
    }

    fun getUserSettings(appContext: Context) = openPreferences(appContext, USER_SETTINGS)
    fun getUidPrefs(appContext: Context) = openPreferences(appContext, UID_PREFS)
    fun getFlipboardSettings(appContext: Context) = openPreferences(appContext, FLIPBOARD_SETTINGS)
}
