/*
 * Reacts to a user mute event by showing feedback chosen by the event's reason. Disinterest,
 * off-topic and paywall reports show a thanks message, and a flagged item shows its own message. A
 * muted item opens a dialog whose undo action refreshes the source domain and posts an
 * unmuted-source event. Any other reason shows nothing.
 */
package flipboard.gui.section

import android.view.View
import util.StringFormatter
import flipboard.activities.FlipboardActivity
import flipboard.gui.ActionDialogBuilder
import flipboard.service.User
import resources.R.string as StringRes
import app.ads2.CacheManager

class MuteEventCallback(
        private val view: View,
        private val activity: FlipboardActivity,
        private val user: User,
) : (User.MuteEvent) -> Unit {

    override fun invoke(muteEvent: User.MuteEvent) = handleMuteEvent(muteEvent)

    fun handleMuteEvent(muteEvent: User.MuteEvent) {
        when (muteEvent.reason) {
            User.MuteReason.DISINTEREST, User.MuteReason.OFF_TOPIC, User.MuteReason.REPORT_PAYWALL ->
                CacheManager.showMessage(view, activity, StringRes.feedback_thanks, null)
            User.MuteReason.FLAGGED_ITEM ->
                CacheManager.showMessage(view, activity, StringRes.item_flagged_message, null)
            User.MuteReason.MUTED_ITEM -> {
                // The title and body are both format strings filled with the item's source domain.
                val title = StringFormatter.format(activity.getString(StringRes.muted_source_title), muteEvent.item.sourceDomain)
                val body = StringFormatter.format(activity.getString(StringRes.muted_source_message), muteEvent.item.sourceDomain)
                val dialog = ActionDialogBuilder.Factory.create(activity, title, body)
                dialog.setPrimaryAction(StringRes.ok_button)
                // Undo unmutes the source again
                dialog.setSecondaryAction(StringRes.undo, {
                    // The undo posts UNMUTED_SOURCE, which lands in the empty else branch, so it
                    // opens no new dialog if it reaches this handler.
                    user.refreshTocItem(listOf(muteEvent.item.sourceDomain))
                    user.events.post(User.MuteEvent(User.MuteReason.UNMUTED_SOURCE, muteEvent.item))
                })
                dialog.show()
            }
            else -> {
            }
        }
    }
}
