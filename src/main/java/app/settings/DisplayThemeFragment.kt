package app.settings

import android.os.Build
import android.os.Bundle
import app.ads2.ThemeManager

/**
 * The theme setting: light, dark, or following the system (offered on Android 10 and later, where
 * the system has a dark theme).
 */
class DisplayThemeFragment : BasePreferenceFragment() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val modes = ThemeManager.ThemeMode.values()
            .filter { !it.requiresApi29 || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q }
        // ThemeManager stores the choice and applies it at once.
        showRadioChoices(modes, ThemeManager.getSavedMode(), { it.displayNameResId }) { ThemeManager.saveMode(it) }
    }
}
