/*
 * Handles the server reply to removing an item from a magazine. On success it marks the section
 * incomplete, posts a MagazineItemRemoved event on the main thread and sets the user's magazines
 * dirty flag to false. On failure it shows an error in the activity's message bar on the main
 * thread.
 */
package app.ads2

import app.res.R.string as StringRes
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.FlapClient.SectionActionCallback
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User.MagazineItemRemoved

internal class RemoveFromMagazineCallback(
    private val section: Section,
    private val item: FeedItem,
    private val activity: FlipboardActivity
) : SectionActionCallback<Map<String, Any>> {

    override fun onSuccess(result: Map<String, Any>) {
        log.d { "item succesfully removed from magazine: $result" }

        section.isIncomplete = true

        FlipboardManager.instance.run {
            runOnMainThread {
                user.eventBus.post(MagazineItemRemoved(item, StringRes.removed_from_magazine))
            }
            // This runs immediately rather than on the main thread, so it may happen before the
            // event is posted.
            user.setMagazinesDirty(false)
        }
    }

    override fun onFailure(message: String) {
        log.d { "failure removing item from magazine: $message" }
        FollowRequests.manager.runOnMainThread {
            activity.messageBar.show(
                 0, activity.resources.getString(
                    StringRes.remove_from_magazine_error
                )
            )
        }
    }
}
