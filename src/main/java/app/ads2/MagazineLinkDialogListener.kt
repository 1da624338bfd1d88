/*
 * Dialog action that removes the captured link through the current user's removeMagazineLink.
 */
package app.ads2

import androidx.fragment.app.DialogFragment
import dialogs.BaseDialogAction
import flipboard.model.FeedSectionLink
import flipboard.service.FlipboardManager

internal class MagazineLinkDialogListener(
    private val link: FeedSectionLink
) : BaseDialogAction() {
    override fun onAction(dialog: DialogFragment) {
        FlipboardManager.instance.user.removeMagazineLink(link)
    }
}
