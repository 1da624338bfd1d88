/*
 * Shows a confirm dialog that names the section, and only the positive button acts. It starts the
 * account login for a result, and the callback runs onSignedIn only when that result reports a
 * completed sign-up or login. Cancelling, or a sign-in that is not completed, does nothing more.
 */
package flipboard.gui.board

import androidx.fragment.app.DialogFragment
import dialogs.BaseDialogAction
import dialogs.ConfirmDialog
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import res.R
import util.StringFormatter

/**
 * Asks a signed-out user to sign in before an action that needs an account (adding a section to
 * home); after a completed sign-in [onSignedIn] runs the action again.
 */
object SignInPrompt {
    /**
     * Passed as the login's request code, which tells this result apart from the activity's other
     * results.
     */
    private const val REQUEST_CODE_SIGN_IN = 10031

    @JvmStatic
    fun show(activity: FlipboardActivity, sectionTitle: String?, onSignedIn: () -> Unit) {
        val dialog = ConfirmDialog()
        dialog.setTitle(R.string.sign_in_required_title)
        // A null section title is filled in as an empty string.
        dialog.setMessageText(
            StringFormatter.format(activity.getString(R.string.sign_in_required_message_format), sectionTitle ?: "")
        )
        dialog.setPositiveButton(R.string.sign_in)
        dialog.setNegativeButton(R.string.cancel)
        dialog.setListener(object : BaseDialogAction() {
            override fun onPositive(dialog: DialogFragment) {
                AccountLoginActivity.startForResult(
                    activity,
                    usageTag = "add_to_home",
                    shouldReturnAccount = false,
                    requestCode = REQUEST_CODE_SIGN_IN
                ) { result ->
                    if (result.signUpOrLoginCompleted) onSignedIn()
                }
            }
        })
        dialog.present(activity, "sign_in_prompt")
    }
}
