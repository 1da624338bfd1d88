/*
 * Lists every logger name known to AppLog as a checkbox whose check mark starts from that logger's
 * enabled flag; clicking a row flips the flag.
 */
package app.settings

import android.content.Context
import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.ads2.AppLog

class LogFlagsFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context: Context = requireContext()
        val pm = preferenceManager
        val screen = pm.createPreferenceScreen(context)

        for (name in AppLog.loggerNames) {
            screen.addPreference(
                CheckBoxPreference(context).apply {
                    title = name
                    isChecked = AppLog.getOrCreate(name).isEnabled
                    onPreferenceClickListener = Preference.OnPreferenceClickListener {
                        toggleLogFlag(name, it)
                    }
                    // Nothing is saved to preferences; the logger flag is the only state, and it
                    // is reread each time the screen is built.
                    isPersistent = false
                }
            )
        }
        preferenceScreen = screen
    }

    private fun toggleLogFlag(logName: String, preference: Preference?): Boolean {
        val log = AppLog.getOrCreate(logName)
        // Flips the flag instead of copying the checkbox state, so the two match only because the
        // checkbox was initialized from this same flag.
        log.isEnabled = !log.isEnabled
        return true
    }
}
