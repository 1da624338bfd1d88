/*
 * Receives the result of saving a magazine's title or description. Each outcome logs an edit event
 * with success 1 or 0. Then, on the main thread, it either shows an error or runs
 * MagazineSaveSuccessAction.
 */
package flipboard.gui.board

import dialogs.LoadingDialog
import flipboard.activities.FlipboardActivity
import flipboard.gui.board.MagazineMenuActions.logSectionEdit
import flipboard.model.Magazine
import flipboard.service.FlapService
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import res.R

class MagazineEditCallback(
    val section: Section,
    val navMethod: UsageEvent.MethodEventData,
    val navFrom: String,
    val magazine: Magazine,
    val activity: FlipboardActivity,
    val showSavingProgress: Runnable,
    val progress: LoadingDialog) : FlapService.ResultCallback<Map<String, Any>> {

    /**
     * Cancels the pending delayed saving dialog, so a save that finishes within the delay never
     * shows it. The dialog is dismissed only while the activity is active. Both result paths call
     * this.
     */
    fun finishSave() {
        FlipboardManager.instance.removeCallbacks(showSavingProgress)
        if (activity.isActive()) {
            progress.dismiss()
        }
    }

    override fun onError(message: String) {
        logSectionEdit(section, UsageEvent.EventDataType.edit_title_description, navMethod, navFrom, 0)
        FlipboardManager.instance.runOnMainThread {
            finishSave()
            activity.notifier.showError(activity.getString(R.string.edit_magazine_error))
        }
    }

    override fun onSuccess(result: Map<String, Any>) {
        logSectionEdit(section, UsageEvent.EventDataType.edit_title_description, navMethod, navFrom, 1)
        FlipboardManager.instance.runOnMainThread(MagazineSaveSuccessAction(magazine, this, activity, section))
    }

}
