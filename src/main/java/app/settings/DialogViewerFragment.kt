package app.settings

import android.os.Bundle
import androidx.preference.Preference
import flipboard.activities.FlipboardActivity
import flipboard.service.AppPromptManager
import flipboard.service.FlipboardManager

/**
 * Developer tool: shows the app's prompts and alerts on demand, each as the user would meet it,
 * so their look and wording can be checked. The dialogs are the real ones: what their buttons do
 * happens.
 */
class DialogViewerFragment : BasePreferenceFragment() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)

        screen.addPreference(dialogEntry("Restart dialog", "Offered after a developer setting changed") {
            RestartHelper.showRestartDialog(context, "Dialog Viewer", "Restarting applies the changed setting.")
        })
        screen.addPreference(dialogEntry("Privacy change dialog", "Switching the profile to the other privacy setting") {
            val makePrivate = !FlipboardManager.instance.user.isPrivate
            AppPromptManager.showPrivacyChangeDialog(context, makePrivate, {}, {}, {})
        })
        screen.addPreference(dialogEntry("Upgrade dialog", "Asks to update the app") { activity ->
            AppPromptManager.showUpgradeDialog(activity)
        })
        screen.addPreference(dialogEntry("Public profile required (comment)", "Before commenting with a private profile") { activity ->
            AppPromptManager.showMakeProfilePublicDialog(activity, "comment")
        })
        screen.addPreference(dialogEntry("Public profile required (flip)", "Before flipping with a private profile") { activity ->
            AppPromptManager.showMakeProfilePublicDialog(activity, "flip")
        })

        preferenceScreen = screen
    }

    /** An entry titled [title] that shows its dialog with [show] when the host is an app screen. */
    private fun dialogEntry(title: String, summary: String, show: (FlipboardActivity) -> Unit): Preference =
        Preference(requireContext()).apply {
            this.title = title
            this.summary = summary
            isPersistent = false
            isIconSpaceReserved = false
            setOnPreferenceClickListener {
                (activity as? FlipboardActivity)?.let(show)
                true
            }
        }
}
