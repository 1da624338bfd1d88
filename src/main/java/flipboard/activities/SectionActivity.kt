package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.lifecycle.ViewModelProvider
import app.quaravan.QuaraVanSection
import core.R
import flipboard.gui.section.ItemActionBar
import flipboard.gui.section.SectionNavigator
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * The screen that shows one section's feed, as a page of the home carousel shows it: the
 * section's pages with its header, items opening where the app opens them.
 */
class SectionActivity : FlipboardActivity() {
    private var sectionView: QuaraVanSection? = null

    override fun getUsageName() = "section"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isFinishing) {
            return
        }
        val sectionId = intent.getStringExtra(EXTRA_SECTION_ID)
        if (sectionId.isNullOrEmpty()) {
            // Nothing to show without a section.
            finish()
            return
        }
        val section = mgr.user.findOrCreateSection(
            sectionId,
            intent.getStringExtra(EXTRA_FEED_TYPE),
            intent.getStringExtra(EXTRA_TITLE),
            null,
            intent.getStringExtra(EXTRA_IMAGE_URL),
            false
        )
        setContentView(R.layout.activity_section)
        val navFrom = intent.getStringExtra(EXTRA_NAV_FROM) ?: getUsageName()
        val model = ViewModelProvider(this).get(SectionFeedViewModel::class.java)
        model.loadFeed(navFrom)
        sectionView = QuaraVanSection(
            this,
            model,
            section,
            navFrom,
            navFromFilter = intent.getStringExtra(EXTRA_FILTER)?.let { UsageEvent.Filter.valueOf(it) },
            launchedFromOtherApp = false,
            isInHomeCarousel = false,
            openSocialCard = intent.getBooleanExtra(EXTRA_FROM_SOCIAL, false),
            topOffset = 0,
            enabledpadPageFlipOnFirstPage = false
        ).apply {
            findViewById<ViewGroup>(R.id.section_feed_container).addView(contentView)
            onCreate(savedInstanceState)
        }
        showOpenedItem(section)
    }

    /**
     * Opened at an item (see Navigator.intentFor): the feed turns to that item's page, and the
     * item's action bar (like, comment, flip, share and its menu) shows under the feed.
     */
    private fun showOpenedItem(section: Section) {
        val itemId = intent.getStringExtra(SectionNavigator.EXTRA_ITEM_ID) ?: return
        turnToItemOnceShown(itemId)
        val item = section.findTocItem(itemId) ?: return
        val actionBar = findViewById<ItemActionBar>(R.id.section_item_action_bar)
        actionBar.bindItem(section, item, actionBar)
        actionBar.visibility = View.VISIBLE
    }

    /** The feed is laid out after the screen starts: once its pages hold the item [itemId], it turns to the item's page. */
    private fun turnToItemOnceShown(itemId: String) {
        val feed = sectionView ?: return
        feed.contentView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val index = feed.getFeedItems()?.indexOfFirst { it?.id == itemId } ?: -1
                if (index < 0) return
                feed.contentView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                feed.scrollToPosition(index)
            }
        })
    }

    override fun onDestroy() {
        sectionView?.onDestroy()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_SECTION_ID = "extra_section_id"
        const val EXTRA_FEED_TYPE = "extra_feed_type"
        const val EXTRA_TITLE = "extra_section_title"
        const val EXTRA_IMAGE_URL = "extra_section_image_url"
        const val EXTRA_FROM_SOCIAL = "extra_from_social"
        const val EXTRA_FILTER = "extra_filter"

        @JvmStatic
        fun createIntent(
            context: Context,
            sectionId: String,
            navFrom: String,
            feedType: String? = null,
            title: String? = null,
            imageUrl: String? = null,
            fromSocial: Boolean = false,
            filter: UsageEvent.Filter? = null,
        ): Intent = Intent(context, SectionActivity::class.java).apply {
            putExtra(EXTRA_SECTION_ID, sectionId)
            putExtra(EXTRA_NAV_FROM, navFrom)
            feedType?.let { putExtra(EXTRA_FEED_TYPE, it) }
            title?.let { putExtra(EXTRA_TITLE, it) }
            imageUrl?.let { putExtra(EXTRA_IMAGE_URL, it) }
            putExtra(EXTRA_FROM_SOCIAL, fromSocial)
            filter?.let { putExtra(EXTRA_FILTER, it.name) }
        }
    }
}
