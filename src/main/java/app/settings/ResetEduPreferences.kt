/*
 * Builds a debug screen of action rows, each clearing one piece of stored state that records
 * whether an education hint or prompt was already seen, so that it can appear again. Some handlers
 * go through CommunicationSeenStore, others remove keys from the global shared preferences. The
 * privacy-policy handler resets PrivacyPolicyState and then shows a dialog through RestartHelper.
 * None of the rows stores a value of its own, and every handler returns true to mark the click as
 * handled.
 */
package app.settings

import android.content.Context
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.ads2.CommunicationSeenStore
import app.login.PrivacyPolicyState
import com.google.android.material.snackbar.Snackbar
import flipboard.service.GlobalPrefs

/**
 * A settings fragment that allows starting fresh with the education states
 */
class ResetEduPreferences : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context: Context = requireContext()
        val pm = preferenceManager
        val screen = pm.createPreferenceScreen(context)

        screen.addPreference(
            Preference(context).apply {
                title = "Reset Reader View Edu state"
                onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    resetReaderViewEdu(it)
                }
                isPersistent = false
            }
        )
        screen.addPreference(
            Preference(context).apply {
                title = "Reset Paywall Indicator hint state"
                onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    resetPaywallIndicatorHint(it)
                }
                isPersistent = false
            }
        )
        screen.addPreference(
            Preference(context).apply {
                title = "Reset View History EDU"
                onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    resetViewHistoryEdu(this@ResetEduPreferences, it)
                }
                isPersistent = false
            }
        )
        screen.addPreference(
            Preference(context).apply {
                title = "Reset Personalize EDU"
                onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    resetPersonalizeEdu(this@ResetEduPreferences, it)
                }
                isPersistent = false
            }
        )
        screen.addPreference(
            Preference(context).apply {
                title = "Reset Search more Topics prompt"
                onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    resetSearchTopicsPrompt(this@ResetEduPreferences, it)
                }
                isPersistent = false
            }
        )
        screen.addPreference(
            Preference(context).apply {
                title = "Reset Privacy Policy Updated prompt"
                onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    resetPrivacyPolicyPrompt(context, it)
                }
                isPersistent = false
            }
        )

        preferenceScreen = screen
    }

    private fun resetPersonalizeEdu(frag: ResetEduPreferences, preference: Preference?): Boolean {
        CommunicationSeenStore.instance.setSeenUserComm("personalize_for_you", false)
        // The snackbar needs the fragment's view; if the view is null, the state is still cleared
        // but no message is shown.
        frag.view?.let { Snackbar.make(it, "Personalize EDU state cleared!", Snackbar.LENGTH_SHORT).show() }
        return true
    }

    private fun resetSearchTopicsPrompt(frag: ResetEduPreferences, preference: Preference?): Boolean {
        // Marks the tooltip's communication id as not seen, the same way the personalize reset
        // does.
        CommunicationSeenStore.instance.setSeenUserComm("search_more_topics_tooltip", false)
        frag.view?.let { Snackbar.make(it, "Search more topics prompt state cleared", Snackbar.LENGTH_SHORT).show() }
        return true
    }

    private fun resetPrivacyPolicyPrompt(context: Context, preference: Preference?): Boolean {
        // Writes a shown time of 0 rather than removing a key; the dialog follows so the user
        // knows a cold launch is needed to see the prompt.
        PrivacyPolicyState.setPromptShownTime(0L)

        RestartHelper.showRestartDialog(
            context,
            "Privacy Policy Updated prompt state cleared",
            "Prompt only appears on cold launch"
        )

        return true
    }

    private fun resetReaderViewEdu(preference: Preference?): Boolean {
        // Removing the key, rather than writing false, makes the next read return whatever default
        // its reader passes. apply() saves in the background, and this handler shows no
        // confirmation.
        val editor = GlobalPrefs.getGlobalSharedPrefs().edit()
        editor.remove("reader_view_visited")
        editor.apply()
        return true
    }

    private fun resetPaywallIndicatorHint(preference: Preference?): Boolean {
        val editor = GlobalPrefs.getGlobalSharedPrefs().edit()
        // Same removal pattern as the reader view reset, also without a snackbar.
        editor.remove("pref_key_auto_show_paywall_indicator_hint")
        editor.apply()
        return true
    }

    private fun resetViewHistoryEdu(frag: ResetEduPreferences, preference: Preference?): Boolean {
        // Both view history keys go through one editor, so a single apply() removes them together.
        val editor = GlobalPrefs.getGlobalSharedPrefs().edit()
        editor.remove("view_history_edu_seen")
        editor.remove("view_history_home_edu_seen")
        editor.apply()
        frag.view?.let { Snackbar.make(it, "View History EDU state cleared!", Snackbar.LENGTH_SHORT).show() }
        return true
    }
}
