/*
 * Dialog action that opens the social card screen from the captured activity, passing the string
 * social_card.
 */
package app.ads2

import androidx.fragment.app.DialogFragment
import dialogs.BaseDialogAction
import flipboard.activities.FlipboardActivity

internal class SocialCardDialogListener(private val activity: FlipboardActivity) :
    BaseDialogAction() {
    override fun onAction(dialog: DialogFragment) {
        Navigator.openSocialCard(activity, "social_card")
    }
}
