/*
 * Builds a debug screen of two list preferences, each storing an override choice for one
 * experiment as a string under its own key. Each list pairs its labels with its stored values by
 * index, so entries and entryValues must keep the same length and order. Nothing is read back
 * here, and the default 0 matches the no-override label in both lists.
 */
package app.settings

import android.content.Context
import android.os.Bundle
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat

class ExperimentOverridesFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        preferenceManager.sharedPreferencesName = "flipboard_settings"
        val context: Context = requireContext()
        val pm = preferenceManager
        val screen = pm.createPreferenceScreen(context)

        screen.addPreference(
            ListPreference(context).apply {
                key = "pref_key_search_more_topics_override"
                title = "Override no dynamic sections test (739)"
                summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
                dialogTitle = "Override no dynamic sections test (739)"
                entries = arrayOf("No Override", "Hint Only", "Title change only", "Both Hint and Title change")
                // The stored values are not consecutive; for example, picking Title change only
                // stores 4.
                entryValues = arrayOf("0", "3", "4", "5")
                setDefaultValue("0")
                isPersistent = true
            }
        )

        screen.addPreference(
            ListPreference(context).apply {
                key = "pref_key_experiment_override_core_actions"
                title = "Override Core Actions Experiment Treatment (840)"
                summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
                dialogTitle = "Override Core Actions Experiment Treatment (840)"
                entries = arrayOf("(No override)", "(Control / Default)", "Evenly space core actions", "Use old Flip icon everywhere", "Hide count for Flip action")
                // Picking Use old Flip icon everywhere stores 5, the fourth value.
                entryValues = arrayOf("0", "1", "3", "5", "6")
                setDefaultValue("0")
                isPersistent = true
            }
        )

        preferenceScreen = screen
    }

    companion object {
    }
}
