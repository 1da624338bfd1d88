/*
 * Stores the user's day/night theme choice as an enum ordinal in global shared preferences and
 * applies it through AppCompatDelegate. saveMode writes the choice and then calls
 * applyDayNightMode, which reads it back through getSavedMode. When nothing is stored, the default
 * is SYSTEM on Android 10 and later and LIGHT otherwise.
 */
package app.ads2

import android.os.Build
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatDelegate
import app.R
import flipboard.service.GlobalPrefs

object ThemeManager {

    enum class ThemeMode(
        @StringRes val displayNameResId: Int,
        /**  [AppCompatDelegate.setDefaultNightMode] 인자 */
        val mode: Int,
        val requiresApi29: Boolean
    ) {
        /**
         * SYSTEM is the only entry flagged as needing API 29.
         */
        SYSTEM(R.string.settings_demographic_options_theme_system, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, true),
        LIGHT(R.string.settings_demographic_options_theme_light, AppCompatDelegate.MODE_NIGHT_NO, false),
        DARK(R.string.settings_demographic_options_theme_dark, AppCompatDelegate.MODE_NIGHT_YES, false)
    }

    fun applyDayNightMode() {
        AppCompatDelegate.setDefaultNightMode(getSavedMode().mode)
    }

    fun getSavedMode(): ThemeMode {
        val defaultOrdinal =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ThemeMode.SYSTEM.ordinal
            else ThemeMode.LIGHT.ordinal
        val ordinal =
                GlobalPrefs.getGlobalSharedPrefs().getInt(PREF_KEY_DAY_NIGHT_MODE, defaultOrdinal)
        // The stored ordinal indexes values(), so reordering entries changes what saved values
        // mean, and an out-of-range value throws.
        return ThemeMode.values()[ordinal]
    }

    /** [value] 변경 */
    fun saveMode(value: ThemeMode) {
        val editor = GlobalPrefs.getGlobalSharedPrefs().edit()
        editor.putInt(PREF_KEY_DAY_NIGHT_MODE, value.ordinal)
        // apply updates the in-memory preferences right away, so the following read already sees
        // the new mode.
        editor.apply()
        applyDayNightMode()
    }

    private const val PREF_KEY_DAY_NIGHT_MODE = "pref_key_day_night_mode"
}
