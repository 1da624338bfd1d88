/*
 * Chooses the commentary screen from a settings flag. When the flag is off, the item is cached, a
 * CommentaryDetail is built and a bottom sheet shows it. When the flag is on, CommentsActivity is
 * started with the transition animation suppressed.
 */
package app.social

import app.commentary.CommentaryComposeBottomSheet
import flipboard.activities.CommentsActivity
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.FeedItemCache
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import app.settings.FlipboardSettingsFragment

/**
 * Opens the commentary for an item, either in a bottom sheet or in [CommentsActivity].
 */
object CommentaryLauncher {

    /**
     * switchSubsectionToLayoutTabs is used only on the activity path, and
     * causeImmediateCommentPost only on the bottom-sheet path; isMagazineComment affects only the
     * built detail.
     */
    fun openCommentary(
        activity: FlipboardActivity,
        section: Section,
        item: FeedItem,
        navFrom: String,
        switchSubsectionToLayoutTabs: Boolean,
        causeImmediateCommentPost: Boolean,
        isMagazineComment: Boolean,
        filter: UsageEvent.Filter?
    ) {
        val flags = FlipboardSettingsFragment.flags
        if (!flags.isEnabled()) {
            // The item is cached before the detail is built, so it stays cached even when
            // buildDetail returns null and nothing is shown.
            FeedItemCache.putItem(section, item)
            val detail = CommentaryMapper.buildDetail(
                context = activity,
                item = item,
                section = section,
                isMagazineComment = isMagazineComment,
                navFrom = navFrom,
                filter = filter
            ) ?: return

            // The sheet is not shown when isActive() is false, so no fragment transaction is
            // started in that state.
            if (activity.isActive()) {
                CommentaryComposeBottomSheet.newInstance(detail, causeImmediateCommentPost, "social_card")
                    .show(activity.supportFragmentManager, "commentaryBottomSheet")
            }
        } else {
            val intent = CommentsActivity.createIntent(
                activity,
                section,
                item,
                navFrom,
                switchSubsectionToLayoutTabs,
                filter
            )
            activity.startActivity(intent)
            // Zero for both the enter and exit animation resources turns off the activity
            // transition.
            activity.overridePendingTransition(0, 0)
        }
    }
}
