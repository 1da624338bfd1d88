/*
 * Implements the section feed callbacks for one page, resolving the host activity on each call. It
 * acts on the parent section for cover, profile, share and flip, but on the shown section for
 * paging and item menus. Construction subscribes to the user's events for as long as rootView
 * stays attached. requestedPageKey is the only mutable state, and it keeps next-page requests from
 * repeating.
 */
package app.ads2

import android.view.View
import app.feed.video.ValidItem
import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.BaseActivity
import flipboard.activities.FlipboardActivity
import flipboard.gui.OverflowMenu
import flipboard.gui.board.MagazineMenuActions
import flipboard.gui.section.FeedItemActions
import flipboard.gui.section.SectionNavigator
import flipboard.gui.section.SimilarItemsController
import flipboard.model.FeedItem
import extensions.observeOnMain
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import util.bindTo
import util.reportNonFatal
import core.R

/**
 * What the rows of a section feed page ask the page to do, for the feed of [section] (a
 * subsection of [parentSection] when there is one) shown in [rootView] on [activity]. A picked
 * subsection goes to [onUserSelectedSubsection] when the page shows subsections in place; the
 * page hears through [onMutedSourcesChanged] when the user mutes or unmutes a source.
 * [navFrom] is where the page's actions are reported as coming from, and [similarItemsController]
 * inserts similar stories after the one the user opens.
 */
class SectionScreenActionHandler(
    private val activity: BaseActivity,
    private val parentSection: Section?,
    private val section: Section,
    private val onUserSelectedSubsection: ((ValidSectionLink) -> Unit)?,
    private val model: SectionStateStore,
    private val navFromItem: FeedItem?,
    private val rootView: View,
    private val onMutedSourcesChanged: () -> Unit,
    private val navFrom: String,
    override val similarItemsController: SimilarItemsController
) : SectionActionHandler {
    /** The page key of the last next-page request, so one page is asked for once. */
    private var requestedPageKey: String? = null

    /**
     * Any event on the user's event stream, not only a mute, calls onMutedSourcesChanged on the
     * main thread. bindTo ends the subscription when rootView detaches, and errors are reported as
     * non-fatal, tagged with the section's id.
     */
    init {
        // A source muted (or unmuted) from an item's menu takes its items out of the feed (or
        // brings them back) while the page is shown.
        FlipboardManager.instance.user.events.events()
            .observeOnMain()
            .bindTo(rootView)
            .subscribe({ onMutedSourcesChanged() }, { reportNonFatal(it, "mute events of ${section.remoteId}") })
    }

    /**
     * Uses activity when it already has the needed type, otherwise the activity found from
     * rootView's context; it is looked up again on every access.
     */
    private val hostActivity: FlipboardActivity
        get() = activity as? FlipboardActivity ?: ActivityContextHelper.findActivity(rootView)

    /** The section whose cover, sharing and flipping the page offers: the parent when there is one. */
    private val shownSection: Section
        get() = parentSection ?: section

    override fun openMagazineCover() {
        // The cover view is logged before the cover screen opens.
        MagazineMenuActions.logCoverView(shownSection)
        SectionNavigator.fromSection(shownSection).launchSection(hostActivity, navFrom, feedType = "cover")
    }

    override fun subscribeSection() {
        // A null next-page key means the feed has no further pages, so nothing is asked for.
        val pageKey = section.nextPageKey ?: return
        // Views ask repeatedly while the list nears its end, but each key is sent once. For
        // example, key "p2" loads once and later calls with "p2" return early; a new key "p3"
        // loads again.
        if (pageKey == requestedPageKey) return
        requestedPageKey = pageKey
        FeedUpdater.loadMoreSection(section, section.nglFeedConfig != null, pageKey)
    }

    override fun onProfileAction(type: String) {
        SectionNavigator.fromSection(shownSection).launchSection(hostActivity, navFrom, feedType = type)
    }

    override fun onItemClicked(item: ValidItem<FeedItem>, view: View, navFrom: String) {
        super.onItemClicked(item, view, navFrom)
        // The item opens first, and then the similar-items controller is told which item was
        // opened.
        similarItemsController.onItemOpened(item.legacyItem)
    }

    override fun onClickSubsection(link: ValidSectionLink) {
        // With an in-place callback the pick stays on this page; without one, the default opens
        // the subsection as a section of its own.
        val onSelected = onUserSelectedSubsection
        if (onSelected != null) {
            onSelected(link)
        } else {
            super.onClickSubsection(link)
        }
    }

    override fun showSectionOverflowMenu(anchor: View, navFrom: String) {
        val menu = OverflowMenu(hostActivity, anchor)
        // The menu's actions use the navFrom passed here, not the page's own navFrom.
        menu.addItem(R.string.share_button) { share(navFrom) }
        menu.addItem(R.string.flip_button) { flip(navFrom) }
        menu.show()
    }

    override fun showOverflowMenu(item: FeedItem, anchor: View, itemView: View, showLike: Boolean, showShare: Boolean, showDetail: Boolean) {
        val activity = hostActivity
        // Item menus act on section, not on the parent. They also tell the menu whether item is
        // the section's first item, compared by identity.
        FeedItemActions.showOverflowMenu(
            activity, anchor, item, section, null, null, 0,
            showLike, showShare, showDetail, false, section.items.firstOrNull() === item, null
        )
    }

    override fun share(navFrom: String) {
        MagazineMenuActions.shareSectionMenu(hostActivity, shownSection, null, navFrom)
    }

    override fun flip(navFrom: String) {
        FollowRequests.flipSection(hostActivity, shownSection, navFrom, R.color.brand_red)
    }

    /** The feed the page shows and the item it was opened from, for the log. */
    override fun toString(): String = "SectionScreenActionHandler(${section.remoteId}, from ${navFromItem?.id ?: navFrom}, store ${model.selectedSectionId})"
}
