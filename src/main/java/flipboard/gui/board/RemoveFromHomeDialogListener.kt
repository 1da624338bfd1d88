/*
 * Confirm listener for the remove-from-home dialog. On positive, it removes the section from
 * favorites with origin toc and runs that removal through addToFavoritesWithRetry for its loading
 * dialog and edit logging. Retry is false, so failures are only logged.
 */
package flipboard.gui.board

import androidx.fragment.app.DialogFragment
import dialogs.BaseDialogAction
import flipboard.activities.FlipboardActivity
import flipboard.io.FavoritesRepository
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

class RemoveFromHomeDialogListener(
    val the_section: Section,
    val activity: FlipboardActivity,
    val the_nav_method: UsageEvent.MethodEventData,
    val the_nav_from: String) : BaseDialogAction() {

    override fun onPositive(dialog: DialogFragment) {
        val removeObservable = FavoritesRepository.removeFavorite(the_section, "toc")
        MagazineMenuActions.addToFavoritesWithRetry(
            removeObservable,
            activity,
            "toc",
            the_section,
            UsageEvent.EventDataType.remove_from_home,
            the_nav_method,
            the_nav_from,
            false
        )
    }

}
