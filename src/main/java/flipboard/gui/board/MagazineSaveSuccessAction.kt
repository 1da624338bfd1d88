/*
 * Runs on the main thread after a successful title or description save. It stores the edited
 * magazine on the user, stops and dismisses the saving dialog through the callback, shows a
 * success message and refreshes the section.
 */
package flipboard.gui.board

import flipboard.activities.FlipboardActivity
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.refreshSection
import res.R

class MagazineSaveSuccessAction(
    private val magazine: Magazine,
    private val callback: MagazineEditCallback,
    private val activity: FlipboardActivity,
    private val section: Section
) : () -> Unit {

    override fun invoke() {
        FlipboardManager.instance.user.updateMagazine(magazine)
        callback.finishSave()
        activity.notifier.showSuccess(activity.getString(R.string.edit_magazine_success))
        refreshSection(section, true, false)
    }

}
