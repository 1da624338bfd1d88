/*
 * Turns a section's feed items into pages for a FlipView and keeps them in step with the section's
 * loads. rebuildPages starts over from the section's full item list, appendPages lays the pending
 * items out one page at a time, and publishPages hands the pages, plus a loading or no-content
 * page, to the adapter. Section item events drive this: a finished refresh rebuilds the pages, and
 * a finished load-more appends only the items not placed before. Each newly shown page is reported
 * once, and more items are fetched when the user is within two pages of the end. onCreate
 * subscribes to the events before it starts any load, and onDestroy disposes that subscription and
 * detaches the adapter.
 */
package flipboard.gui.section

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import app.ads2.HappyUserTracker
import app.events.DefaultObserver
import app.quaravan.QuaraVanSection
import com.flipboard.data.models.ValidSectionLink
import extensions.observeOnMain
import flipboard.activities.FlipboardActivity
import flipboard.flip.FlipView
import flipboard.gui.board.SectionFeedView
import flipboard.model.FeedItem
import flipboard.model.SidebarGroup
import flipboard.model.toValidItem
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.disposables.Disposable
import res.R.id as IdRes
import util.BrowserLauncher
import util.bindTo

/**
 * Presents a section's feed as pages turned in a [pager]: the section's items are laid out on
 * pages (groups) by [SectionTemplateChooser], shown through a [SectionViewAdapter], and more items
 * are loaded as the user nears the last page.
 *
 * [multiItemPages] lets a page hold several items (tablet layouts); otherwise each item gets a
 * page of its own. [upReturnsToFirstPage] is set for pages embedded in another screen (the home
 * carousel, a subsection tab): there the up arrow turns back to the first page before it leaves the
 * screen. [openSocialCard] opens the social card of a preselected first item along with it.
 */
class SectionPageController(
    private var navFrom: String,
    private val parentSection: Section?,
    navFromSection: Section?,
    navFromItem: FeedItem?,
    private val navFromFilter: UsageEvent.Filter?,
    hasToolbar: Boolean,
    private val section: Section,
    subsections: List<ValidSectionLink>?,
    subsectionsBarState: QuaraVanSection.ParcelState?,
    onSubsectionSelected: (ValidSectionLink) -> Unit,
    followButtonEnabled: Boolean,
    private val multiItemPages: Boolean,
    launchedFromOtherApp: Boolean,
    private val upReturnsToFirstPage: Boolean,
    inHomeCarousel: Boolean,
    private val openSocialCard: Boolean,
    private val preserveItemOrderStrictly: Boolean,
    private val activity: FlipboardActivity
) : SectionFeedView {

    /**
     * Created with the controller and returned as contentView; the adapter is attached in init and
     * detached again in onDestroy.
     */
    val pager: FlipView = FlipView(activity)
    val contentView: View
        get() = pager

    /**
     * Started and paused by setRefreshing2 and stopped in onDestroy; the adapter receives the same
     * tracker.
     */
    private val usageTracker = SectionViewUsageTracker(true, inHomeCarousel, parentSection, navFromSection, navFromItem, navFromFilter)
    private val adapter: SectionViewAdapter
    /**
     * Holds the item-event subscription made in onCreate until onDestroy disposes it.
     */
    private val disposables = mutableListOf<Disposable>()

    /** The pages built so far, in order. */
    private val groups = mutableListOf<Group>()
    /** Items of the section not on a page yet (the feed's tail, while more pages may follow). */
    private val pendingItems = mutableListOf<FeedItem>()
    /** Pages whose items were reported as viewed; a page destroyed and shown again is reported again. */
    private val viewedGroups = HashSet<Group>()
    /**
     * True from the moment a load-more is requested or reported as started until it finishes or
     * fails; it adds the trailing loading page and blocks a second request.
     */
    private var loadingMore = false
    private var refreshing = false
    /**
     * Page read from the saved state, or -1; the first rebuild with enough pages turns to it and
     * then resets it, while smaller rebuilds leave it waiting.
     */
    private var pageToRestore = -1
    /**
     * openPreselectedItem runs from onCreate and after every finished load, so this flag makes it
     * open the item at most once.
     */
    private var openedPreselectedItem = false

    init {
        pager.id = View.generateViewId()
        pager.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // The last callback is how a page whose views are destroyed leaves viewedGroups, so it is
        // reported again when it is shown again.
        adapter = SectionViewAdapter(
                activity,
                section,
                parentSection,
                subsections,
                subsectionsBarState,
                onSubsectionSelected,
                View.OnClickListener { view -> onItemClicked(view) },
                Toolbar.OnMenuItemClickListener { item -> onMenuItemClicked(item) },
                View.OnClickListener { onUpClicked() },
                View.OnClickListener { returnToTopOfFeed(false) },
                { activity.setActiveFlipView(pager) },
                navFrom,
                hasToolbar,
                followButtonEnabled,
                launchedFromOtherApp,
                usageTracker,
                inHomeCarousel,
                { group -> viewedGroups.remove(group) }
        )
        pager.adapter = adapter
        // Every page the user turns to is reported as viewed and may trigger a load-more.
        pager.addPageSelectedListener { index, _ -> onPageShown(index) }
    }

    override val originalSection: Section
        get() = section

    /**
     * Only the page index is saved; onCreate reads it back into pageToRestore.
     */
    override val savedState: Bundle?
        get() = Bundle().apply { putInt(STATE_PAGE, pager.currentItem) }

    /** Paged feeds are not the next-generation (scrolling) layout. */
    override val isEnabled: Boolean
        get() = false

    override val isAtTop: Boolean
        get() = pager.currentItem == 0

    override fun onCreate(savedState: Bundle?) {
        // Stays -1 when there is no saved state or it holds no page.
        pageToRestore = savedState?.getInt(STATE_PAGE, -1) ?: -1
        // The subscription is made before the updateFeed call below, so that load's Started and
        // Finish events are handled here on the main thread.
        disposables.add(section.itemEventBus.events()
                .bindTo(pager)
                .observeOnMain()
                .doOnNext { event -> onSectionItemEvent(event) }
                .subscribeWith(DefaultObserver()))
        // A new screen on a section already loaded opens its preselected item now; a running load
        // opens it when it finishes. A restored screen has shown it before.
        if (savedState == null && !section.isInProgress()) {
            openPreselectedItem()
        }
        // Shows whatever the section already holds, or a single loading or no-content page when it
        // holds nothing.
        rebuildPages()
        // A section with nothing to show yet is loaded; one already loading reports through the events.
        if (section.items.isEmpty() && !section.isInProgress()) {
            FeedUpdater.updateFeed(section, false, false)
        }
    }

    override fun onDestroy() {
        // Clearing the list after disposing keeps a second onDestroy from disposing the same
        // subscriptions again.
        disposables.forEach { it.dispose() }
        disposables.clear()
        if (usageTracker.isTracking) {
            usageTracker.stop()
        }
        pager.adapter = null
    }

    override fun setRefreshing2(refreshing: Boolean, animate: Boolean) {
        // As the list presenters do: the visit clock pauses while refreshing and runs otherwise.
        if (this.refreshing == refreshing && usageTracker.isTracking) return
        this.refreshing = refreshing
        if (refreshing) {
            if (usageTracker.isRunning()) usageTracker.pause()
        } else {
            usageTracker.start(section, navFrom)
        }
    }

    override fun setNavFromBackground() {
        // Later usage events and later starts of the tracker report the new origin.
        navFrom = "background"
    }

    override fun returnToTopOfFeed(showUndo: Boolean) {
        // Read before turning the pager, because afterwards the current page is always 0. Example:
        // from page 3, whose first item is the 8th feed item, the snackbar gets index 7; from page
        // 0 the index is 0 and no snackbar is shown.
        val firstItemIndex = firstItemIndexOfPage(pager.currentItem)
        pager.setCurrentItem(0, true)
        if (showUndo && firstItemIndex > 0) {
            SectionFeedView.SectionFeedViewDefaults.showReturnToTopSnackbar(this, pager, firstItemIndex)
        }
    }

    /** Turns to the page that shows the item at [position] of [getFeedItems]. */
    override fun scrollToPosition(position: Int) {
        // A position past the end of the feed does nothing.
        val item = getFeedItems().getOrNull(position) ?: return
        // Items are matched by identity, so the page that holds this exact item instance is found.
        val page = groups.indexOfFirst { group -> group.items.any { it === item } }
        if (page >= 0) {
            pager.setCurrentItem(page, true)
        }
    }

    /**
     * Only real pages count: loading and no-content pages exist only in the adapter's list, never
     * in groups.
     */
    override fun getFeedItems(): List<FeedItem> = groups.flatMap { it.items }

    private fun firstItemIndexOfPage(page: Int): Int {
        // Returns -1 for a page out of range or without items; otherwise the page's first item's
        // index in the flattened feed.
        val first = groups.getOrNull(page)?.items?.firstOrNull() ?: return -1
        return getFeedItems().indexOfFirst { it === first }
    }

    private fun onSectionItemEvent(event: Section.SectionItemEvent) {
        // A refresh that starts while real pages are shown keeps them on screen until it finishes.
        // It rebuilds at once only when nothing but a no-content page is shown, so that page
        // becomes a loading page.
        when (event) {
            is Section.SectionItemEvent.Started -> {
                if (event.isLoadMore) {
                    loadingMore = true
                    publishPages()
                } else if (groups.isEmpty() || groups.all { it.pageType == Group.PageType.NO_CONTENT }) {
                    rebuildPages()
                }
            }
            is Section.SectionItemEvent.Finish -> {
                // A finished load-more only adds pages after the existing ones, so the page being
                // read keeps its index.
                if (event.isLoadMore) {
                    loadingMore = false
                    appendPages()
                } else {
                    rebuildPages()
                }
                // The load that was running when the screen was created may be the one that brings
                // the preselected item.
                openPreselectedItem()
            }
            is Section.SectionItemEvent.Error -> {
                // A failed load also ends a load-more, and the pages are laid out again from what
                // the section holds.
                loadingMore = false
                if (event.isLoadMore) appendPages() else rebuildPages()
            }
        }
    }

    /** Lays the section's items out on pages from the start (after a refresh or on creation). */
    private fun rebuildPages() {
        // Clearing viewedGroups makes each rebuilt page count as new, so its items are reported
        // again.
        groups.clear()
        viewedGroups.clear()
        pendingItems.clear()
        pendingItems.addAll(section.items)
        appendPages()
        // adapter.count includes the trailing loading page, so the saved index may land on it.
        if (pageToRestore >= 0 && pageToRestore < adapter.count) {
            pager.setCurrentItem(pageToRestore, false)
            pageToRestore = -1
        }
    }

    /** Lays the items not on a page yet out on new pages after the existing ones. */
    private fun appendPages() {
        // Items that arrived with a load-more are the section's items not seen before.
        val known = HashSet<FeedItem>()
        // This set uses FeedItem equality, unlike the identity checks elsewhere. After a rebuild,
        // every section item is already pending, so the filter below adds nothing.
        groups.forEach { known.addAll(it.items) }
        known.addAll(pendingItems)
        section.items.filterTo(pendingItems) { it !in known }

        // Before the pager is laid out, its size is 0, so the screen size is used instead.
        val width = if (pager.width > 0) pager.width else BrowserLauncher.getScreenWidth()
        val height = if (pager.height > 0) pager.height else BrowserLauncher.getScreenHeight()
        // Shared by every page built in this pass and started empty on each pass.
        val pageboxes = mutableListOf<SidebarGroup>()
        val pagesBefore = groups.size
        // The loop ends when the pending items run out or the chooser builds nothing; any items
        // left stay pending for the next append.
        while (pendingItems.isNotEmpty()) {
            val group: Group
            val used: List<FeedItem>
            if (multiItemPages) {
                // The chooser gets a copy of the pending items and the pages built so far, and
                // returns the page with the items it took.
                val (built, builtItems) = SectionTemplateChooser.buildPage(section, pendingItems.toList(), groups, pageboxes,
                        width, height, preserveItemOrderStrictly)
                if (built == null || builtItems.isEmpty()) break
                group = built
                used = builtItems
            } else {
                // Without multi-item pages, each pending item gets its own page, in feed order.
                val item = pendingItems.first()
                group = Group(section, SectionTemplates.singleItemTemplate, item, Group.GroupType.REGULAR)
                used = listOf(item)
            }
            groups.add(group)
            // A list item is shown through the items it refers to: both leave the pending list.
            pendingItems.removeAll { pending -> used.any { it === pending } || group.items.any { it === pending } }
        }
        // A pending rate prompt (AppPromptManager.maybeShowRateDialog) becomes the rate-me page after the current one.
        if (groups.isNotEmpty() && HappyUserTracker.consumePendingFlag()) {
            // The page is inserted right after the current one: on page 2 of 5 it lands at index
            // 3, and on the last page the bound of groups.size puts it at the end. Pages after it
            // move up by one.
            groups.add((pager.currentItem + 1).coerceAtMost(groups.size), Group(section, SectionTemplates.singleItemTemplate, FeedItem("rateMe"), Group.GroupType.REGULAR))
            // Each showing counts towards config.json's maxTimesToDisplayRateMe (AppPromptManager.hasReachedRateMeLimit).
            val prefs = FlipboardManager.instance.sharedPreferences2
            // Reads the counter, adds one and writes it back asynchronously.
            prefs.edit().putInt("rate_me_shown_count", prefs.getInt("rate_me_shown_count", 0) + 1).apply()
        }
        // Published even when nothing new was built, so the loading page goes away after an empty
        // load-more.
        publishPages()
        // Only new pages may ask for more: a load that brought nothing is not retried by itself.
        if (groups.size > pagesBefore) {
            // Example: with 6 pages before the load and 9 after, a reader on page 7 gets the next
            // load at once.
            loadMoreIfNearEnd(pager.currentItem)
        }
    }

    /** Hands the pages to the adapter, with a loading page while items are on their way. */
    private fun publishPages() {
        // The adapter gets a list of its own, so later changes to groups reach it only through the
        // next publish.
        val pages = ArrayList<Group>(groups)
        if (pages.isEmpty()) {
            // A loading page is shown while the section loads; otherwise a no-content page.
            // Neither is added to groups.
            pages.add(if (section.isInProgress() || loadingMore) SectionTemplateChooser.createLoadingGroup() else SectionTemplateChooser.createNoContentGroup())
        } else if (loadingMore) {
            pages.add(SectionTemplateChooser.createLoadingGroup())
        }
        adapter.groups = pages
        if (groups.isNotEmpty()) {
            // A page that is already on screen fires no selection event, so it is reported here
            // once the adapter has it.
            reportPageViewed(pager.currentItem)
        }
    }

    private fun onPageShown(index: Int) {
        reportPageViewed(index)
        loadMoreIfNearEnd(index)
    }

    private fun reportPageViewed(index: Int) {
        val group = groups.getOrNull(index)
        // viewedGroups.add is false for a page already reported, which makes each page count once
        // until it is destroyed or rebuilt. Items without an id are left out of target_id.
        if (group != null && group.items.isNotEmpty() && viewedGroups.add(group)) {
            UsageEvent.create(UsageEvent.EventAction.viewed, UsageEvent.EventCategory.item).apply {
                set(UsageEvent.CommonEventData.section_id, section.remoteId)
                set(UsageEvent.CommonEventData.target_id, group.items.mapNotNull { it.id }.joinToString(","))
                set(UsageEvent.CommonEventData.number_items, group.items.size)
                set(UsageEvent.CommonEventData.page_num, index)
                set(UsageEvent.CommonEventData.nav_from, navFrom)
                if (navFromFilter != null) set(UsageEvent.CommonEventData.filter, navFromFilter)
            }.submit()
        }
    }

    private fun loadMoreIfNearEnd(index: Int) {
        // Near the end of the pages, the next ones are fetched.
        if (index >= groups.size - LOAD_MORE_PAGES_AHEAD && !loadingMore && !section.isEOF() && !section.isInProgress()) {
            // Set before the request, so page turns made before the Started event cannot send a
            // second request.
            loadingMore = true
            FeedUpdater.loadSection(section, false)
        }
    }

    private fun openPreselectedItem() {
        if (openedPreselectedItem) return
        // Only the section's first item can be preselected; an empty section or a non-preselected
        // first item opens nothing and leaves the flag unset for a later try.
        val first = section.items.firstOrNull() ?: return
        if (!first.preselected) return
        val validItem = first.toValidItem() ?: return
        openedPreselectedItem = true
        openItem(validItem, section, activity = activity, wasPreselected = true, viewToAnimateFrom = null,
                navFrom = navFrom, openSocialCard = openSocialCard, filter = navFromFilter)
    }

    private fun onItemClicked(view: View) {
        // A clicked view must carry its FeedItem as its tag; other views are ignored.
        val item = view.tag as? FeedItem ?: return
        val validItem = item.toValidItem() ?: return
        openItem(validItem, section, activity = activity, wasPreselected = false, viewToAnimateFrom = view,
                navFrom = navFrom, filter = navFromFilter)
    }

    private fun onMenuItemClicked(item: MenuItem): Boolean {
        if (item.itemId == IdRes.section_page_follow) {
            // The click is consumed at once; the menu item stays visible until the follow call
            // reports back.
            FlipboardManager.instance.user.followSection(section, true, true, navFrom, null, null, null) {
                // The follow item goes once the section is followed.
                item.isVisible = false
            }
            return true
        }
        return false
    }

    private fun onUpClicked() {
        // When embedded, the first page comes before leaving; on page 0, or when not embedded, up
        // acts as back.
        if (upReturnsToFirstPage && pager.currentItem > 0) {
            pager.setCurrentItem(0, true)
        } else {
            activity.onBackPressed()
        }
    }

    private companion object {
        /**
         * Key of the page index in the bundle from savedState.
         */
        const val STATE_PAGE = "section_page_controller_page"
        /** How many pages before the last one the next items are fetched. */
        const val LOAD_MORE_PAGES_AHEAD = 2
    }
}
