/*
 * Completes a share request for a feed item. On success it submits a share usage event,
 * categorised as section or item. When the service defines a past-tense alert title, it also posts
 * a ShareRunnable to the main thread. On failure it logs a warning and shows the service-specific
 * share error toast.
 */
package app.ads2

import app.ads2.FollowRequests.ShareRunnable
import flipboard.activities.FlipboardActivity
import flipboard.gui.ShareErrorMessages
import flipboard.gui.Toaster
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.service.FlapClient.SectionActionCallback
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import usage.UsageTracker

internal class ShareCallback(
    private val item: FeedItem,
    private val section: Section,
    private val service: ConfigService,
    private val navFrom: String?,
    private val activity: FlipboardActivity
) : SectionActionCallback<Map<String, Any>> {
    override fun onSuccess(result: Map<String, Any>) {
        FollowRequests.log.i { "successfully shared ${item.id}" }
        val event = UsageTracker.createEvent(
            if (item.isSection()) EventCategory.section else EventCategory.item,
            EventAction.share,
            section,
            item,
            null
        )
        // For a shared section, the method field holds the section's remote id, which is null when
        // item.section is null.
        if (item.isSection()) {
            event.set(
                CommonEventData.method, item.section?.remoteid
            )
        }
        event
            .set(CommonEventData.nav_from, navFrom)
            .submit(true)
        // A null title means no confirmation runnable is posted.
        val unlocalizedTitle: String? = service.pastTenseShareAlertTitle
        if (unlocalizedTitle != null) {
            FlipboardManager.instance.postOnMainThread(ShareRunnable(activity, unlocalizedTitle, item))
        }
    }

    override fun onFailure(message: String) {
        FollowRequests.log.w { "failed to share ${item.id}: $message" }
        Toaster.show(activity, ShareErrorMessages.messageFor(activity, service))
    }
}
