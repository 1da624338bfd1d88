/*
 * Comments screen reached through createIntent, which stores the item in FeedItemCache and puts
 * only its section and item ids in the intent. onCreate looks the item up again by those ids,
 * finds or creates the user's section, inflates a CommentsView as the whole content and binds it.
 * If the cache no longer holds the item, or the section id is missing, the screen closes without
 * showing anything.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import comments.CommentaryHandler
import core.R
import flipboard.gui.CommentsView
import flipboard.model.FeedItem
import flipboard.service.FeedItemCache
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * The screen that shows the comments of one item (with a preview of the item above them). The
 * item is handed over through [FeedItemCache], keyed by its section and id.
 */
class CommentsActivity : FlipboardActivity(), CommentaryHandler {

    override fun getUsageName() = "comments"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Skips setup when the activity is already finishing after super.onCreate.
        if (isFinishing) {
            return
        }
        val sectionId = intent.getStringExtra(EXTRA_SECTION_ID)
        val itemId = intent.getStringExtra(EXTRA_ITEM_ID)
        // With no item id there is no lookup, and the item stays null.
        val item = itemId?.let { FeedItemCache.getItem(sectionId, it) }
        if (sectionId.isNullOrEmpty() || item == null) {
            // The item is gone from the cache (e.g. the process was restarted): nothing to show.
            finish()
            return
        }
        // Looks the section up by id on the current user and creates it if it is missing.
        val section = mgr.user.findOrCreateSection(sectionId, null, null, null, null, false)
        // Inflated with no parent because it becomes the whole content view.
        val commentsView = LayoutInflater.from(this).inflate(R.layout.comments_view, null) as CommentsView
        setContentView(commentsView)
        commentsView.bind(section, item, null, this, true)
    }

    /** The screen does not focus on one comment: the list shows from its start. */
    override fun currentItem(): FeedItem? = null

    companion object {
        const val EXTRA_SECTION_ID = "extra_section_id"
        const val EXTRA_ITEM_ID = "extra_item_id"
        const val EXTRA_NAV_FROM = "extra_nav_from"
        /** Asks the screen to return to the section's layout tabs when it closes. */
        const val EXTRA_SWITCH_TO_LAYOUT_TABS = "extra_switch_subsection_to_layout_tabs"
        const val EXTRA_FILTER = "extra_filter"

        /**
         * The intent that shows the comments of [item] of [section]; [navFrom] and [filter] tell
         * where the user came from.
         */
        @JvmStatic
        fun createIntent(
            context: Context,
            section: Section,
            item: FeedItem,
            navFrom: String,
            switchSubsectionToLayoutTabs: Boolean,
            filter: UsageEvent.Filter?
        ): Intent {
            // Cached before the intent is built, since only the ids travel in the intent and
            // onCreate reads the item back from the cache.
            FeedItemCache.putItem(section, item)
            return Intent(context, CommentsActivity::class.java).apply {
                putExtra(EXTRA_SECTION_ID, section.remoteId)
                putExtra(EXTRA_ITEM_ID, item.id)
                putExtra(EXTRA_NAV_FROM, navFrom)
                putExtra(EXTRA_SWITCH_TO_LAYOUT_TABS, switchSubsectionToLayoutTabs)
                // The filter goes in by its enum name, and only when one is given.
                filter?.let { putExtra(EXTRA_FILTER, it.name) }
            }
        }
    }
}
