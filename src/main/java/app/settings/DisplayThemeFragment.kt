package app.settings

import android.os.Build
import android.os.Bundle
import androidx.preference.CheckBoxPreference
import app.ads2.ThemeManager
import flipboard.preference.RadioButtonPreference

/**
 * The theme setting: light, dark, or following the system (offered on Android 10 and later, where
 * the system has a dark theme).
 */
class DisplayThemeFragment : BasePreferenceFragment() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)
        val current = ThemeManager.getSavedMode()
        val buttons = mutableListOf<RadioButtonPreference>()
        ThemeManager.ThemeMode.values()
            .filter { !it.requiresApi29 || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q }
            .forEach { mode ->
                val button = RadioButtonPreference(context).apply {
                    setTitle(mode.displayNameResId)
                    isChecked = mode == current
                    // ThemeManager stores the choice and applies it at once.
                    isPersistent = false
                    isIconSpaceReserved = false
                    setOnPreferenceClickListener { clicked ->
                        buttons.filter { it !== clicked }.forEach { (it as CheckBoxPreference).isChecked = false }
                        ThemeManager.saveMode(mode)
                        true
                    }
                }
                buttons.add(button)
                screen.addPreference(button)
            }
        preferenceScreen = screen
    }
}
