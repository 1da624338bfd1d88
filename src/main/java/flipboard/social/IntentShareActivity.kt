/*
 * Shows the share action sheet for one feed item in an activity of its own, started by an Intent
 * from one of the two createIntent factories. onCreate looks up the section among the user's
 * sections, or builds one from the id, and then finds the item in it. If the item can't be found,
 * the activity opens the source URL instead and ends. onResume makes dismissing the sheet finish
 * the activity, then asks the view model to show the share sheet for the item.
 */
package flipboard.social

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View

import androidx.activity.viewModels

import feed.ItemSource

import flipboard.activities.FlipboardActivity
import flipboard.gui.section.ActionSheetConfig
import flipboard.gui.section.FeedActionsViewModel
import flipboard.gui.section.FeedItemNavContext
import flipboard.model.FeedItem
import flipboard.model.TocSection
import flipboard.service.FlipboardManager
import flipboard.service.Section

class IntentShareActivity : FlipboardActivity() {
    private val viewModel by viewModels<FeedActionsViewModel>()
    private lateinit var section: Section
    private lateinit var item: FeedItem
    private lateinit var navFrom: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireNotNull throws when the section id extra is missing, so the intent must carry it,
        // as both createIntent versions do.
        val sectionId = requireNotNull(intent.getStringExtra(SectionIdKey))
        section = FlipboardManager.instance.user.getSectionById(sectionId) ?: Section(TocSection(sectionId))
        val itemId = intent.getStringExtra(ItemIdKey)
        // When the item isn't in the section, the source URL (if any) is opened instead and the
        // activity finishes before the bottom sheet is set up.
        item = section.findTocItem(itemId) ?: return run {
            val url = intent.getStringExtra(SourceUrlKey)
            if (url != null) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }
            finish()
        }
        // The empty View only hosts the activity; what the user sees is the bottom sheet, whose
        // background is made transparent and whose default view transformer is cleared.
        setUseBottomSheet(true)
        setContentView(View(this))
        bottomSheetLayout.setBackgroundColor(Color.TRANSPARENT)
        bottomSheetLayout.setDefaultViewTransformer(null)
        // A missing nav-from extra is reported as "unknown" rather than failing.
        navFrom = intent.getStringExtra(NavFromKey) ?: "unknown"
    }

    override fun onResume() {
        super.onResume()
        // Dismissing the sheet finishes the activity, so nothing is left on screen once the sheet
        // is gone.
        bottomSheetLayout.addOnSheetDismissedListener {
            finish()
        }
        viewModel.handleShareAction(
            FeedItemNavContext(
                this,
                section,
                navFrom
            ),
            ActionSheetConfig.ItemActionSheetConfig(item, useTemporaryBackground = false)
        )
    }

    override fun getActivityName(): String = "intent_share"

    companion object {
        /**
         * These keys are shared by createIntent and onCreate; both sides must use the same
         * strings.
         */
        private const val SourceUrlKey = "source_url"
        private const val ItemIdKey = "item_id"
        private const val SectionIdKey = "extra_section_id"
        private const val NavFromKey = "flipboard_nav_from"

        /** [createIntent] for a web item as the feed holds it (its page address and item id). */
        fun createIntent(context: Context, section: Section, item: app.feed.video.ItemSource<FeedItem>, navFrom: String) =
            Intent(context, IntentShareActivity::class.java).apply {
                // The source URL of a feed item is preferred, with the item's url as the fallback;
                // likewise the id comes from ValidItem when it is one, else from the wrapped item.
                putExtra(SourceUrlKey, (item as? app.feed.video.FeedItem<*>)?.sourceUrl ?: item.url)
                putExtra(SectionIdKey, section.remoteId)
                putExtra(ItemIdKey, (item as? app.feed.video.ValidItem<*>)?.itemId ?: item.item.id)
                putExtra(NavFromKey, navFrom)
            }

        /**
         * This version reads sourceUrl and itemId straight from the feed.ItemSource with no
         * fallbacks.
         */
        fun createIntent(context: Context, section: Section, item: ItemSource<FeedItem>, navFrom: String) =
            Intent(context, IntentShareActivity::class.java).apply {
                putExtra(SourceUrlKey, item.sourceUrl)
                putExtra(SectionIdKey, section.remoteId)
                putExtra(ItemIdKey, item.itemId)
                putExtra(NavFromKey, navFrom)
            }
    }
}
