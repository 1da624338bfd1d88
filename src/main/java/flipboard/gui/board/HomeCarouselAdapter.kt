/*
 * Drives a ViewPager home carousel whose pages are the user's cover stories first, then one page
 * per section, then a board-creator page last. setSections rebuilds the page list and calls
 * notifyDataSetChanged. The pager then asks getItemPosition which live views to keep, move or
 * drop, and uses instantiateItem and destroyItem to build and tear down the section views stored
 * in each BoardItem's info. The same page list supplies titles and masthead images to
 * SlidingTitleLayout. Page-change callbacks track the current position and turn scrolling toward
 * the creator page into an overscroll value. A refresh requested before any sections arrive waits
 * for the first non-empty setSections.
 */
package flipboard.gui.board

import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.experiments.ExperimentOverrides
import extensions.clamp
import extensions.isFlagEnabled
import app.extensions.observeOnMainThread
import app.quaravan.QuaraVanSection
import flipboard.activities.FlipboardActivity
import flipboard.gui.lazyDimenFromContext
import flipboard.io.FavoritesRepository
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.model.TopicInfo
import flipboard.model.sectionTitleBus
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import java.util.Locale
import java.util.concurrent.TimeUnit
import lifecycle.ActivityEvent
import res.Flags
import res.R
import settings.SectionMode
import util.Logger
import app.ads2.SectionStateStore
import util.bind
import util.logNonFatal

/**
 * Acts as the pager's adapter, its page-change listener and the title strip's element source at
 * once.
 */
class HomeCarouselAdapter(
    private val activity: FlipboardActivity,
    private val model: SectionStateStore,
    private val viewPager: ViewPager,
    private val slidingTitleLayout: SlidingTitleLayout,
    private val onScrollPositionChanged: (Float) -> Unit,
    private var onCreateBoardClickListener: (TopicInfo) -> Unit,
    private val onFlipOpenStateChanged: (Boolean) -> Unit
) : PagerAdapter(), ViewPager.OnPageChangeListener, SlidingTitleLayout.ElementSource {
    /**
     * Updated only in onPageSelected, and read to decide which page gets the flip-open refreshing
     * state.
     */
    var currentPosition: Int = 0
        private set
    /**
     * Holds the creator page's presenter while its view exists; onPageScrolled drives its text
     * scale and slide offset.
     */
    private var currentPage: BoardCreatorPresenter? = null
    /**
     * Holds a page position and its saved bundle, used once when the section page at that position
     * is next instantiated.
     */
    private var pendingRestoreState: Pair<Int, Bundle>? = null
    /**
     * Set only by a non-empty setSections, so the empty list from init keeps refreshes deferred.
     */
    private var sectionsLoaded = false
    private var pendingRefresh = false
    private var flipOpen = false
    private var pages: List<BoardItem> = emptyList()
    private val maxCardWidth by lazyDimenFromContext(activity, R.dimen.home_carousel_card_max_width)
    private val pageMargin by lazyDimenFromContext(activity, R.dimen.home_carousel_page_margin)
    /**
     * Remote ids of the sections from the last setSections, without cover stories, used to filter
     * title-change events.
     */
    private var sectionIds: List<String> = emptyList()

    init {
        slidingTitleLayout.setPager(viewPager)
        // Keeps up to two pages on each side of the current one instantiated.
        viewPager.offscreenPageLimit = 2
        viewPager.addOnPageChangeListener(this)
        // Starts with just cover stories and the creator page, so count is 2 before real sections
        // arrive.
        setSections(emptyList())
        // Title changes for shown sections reload the strip, debounced by 200 ms so a burst
        // triggers one setElements.
        sectionTitleBus
            .events()
            .filter { it.remoteid in sectionIds }
            .debounce(200, TimeUnit.MILLISECONDS)
            .observeOnMainThread()
            .doOnNext { slidingTitleLayout.setElements(this@HomeCarouselAdapter) }
            .bind(activity)
            .subscribe()
        // On activity DESTROY, every section view that still exists is destroyed.
        activity.lifecycleEvents()
            .filter { it == ActivityEvent.DESTROY }
            .doOnNext { destroyAllPages() }
            .ignoreElements()
            .subscribe()
    }

    /**
     * Inline with a lambda so the message string is only built when this logger is enabled.
     */
    private inline fun logDebug(message: () -> String) {
        val log = homeCarouselLog
        if (log.isEnabled) {
            Log.d(if (log == Logger.MAIN) Logger.tag else Logger.tag + ": " + log.name, message())
        }
    }

    private fun refreshStaleSections() {
        // Picks sections whose page view exists and is at the top and that were last updated more
        // than 900_000 ms ago; for example, one updated 20 minutes ago (1_200_000 ms) qualifies.
        // Pages without a view have null info and are skipped.
        val sectionsToUpdate = pages.asSequence()
            .mapNotNull { (it as? BoardItem.SectionItem)?.info }
            .filter { it.isAtTop }
            .mapNotNull { it.originalSection }
            // older than 15 minutes
            .filter { System.currentTimeMillis() - it.lastUpdateTime > 900_000L }
            .toList()
        if (sectionsToUpdate.isNotEmpty()) {
            // Posted to the pager so the refresh runs later on its message queue instead of inside
            // the caller.
            viewPager.post { applySectionUpdates(sectionsToUpdate) }
        }
    }

    private fun applySectionUpdates(sectionsToUpdate: List<Section>) {
        FeedUpdater.refreshSections(sectionsToUpdate, true, false)
    }

    /**
     * Throws for an index outside pages; returns null for the creator page.
     */
    fun getSectionAt(position: Int): Section? = (pages[position] as? BoardItem.SectionItem)?.section

    /**
     * Uses getOrNull, so an out-of-range index, the creator page or a page whose view does not
     * exist all give null.
     */
    fun getPageViewAt(index: Int): SectionFeedView? = (pages.getOrNull(index) as? BoardItem.SectionItem)
        ?.info

    /**
     * Compares with lastIndex, so this is true only for the creator page's index.
     */
    fun isPageSelected(pageIndex: Int) = pageIndex == lastIndex

    /**
     * Calls onDestroy on each live view but leaves info set.
     */
    fun destroyAllPages() {
        pages.forEach { item ->
            (item as? BoardItem.SectionItem)?.info?.onDestroy()
        }
    }

    fun requestRefresh() {
        if (sectionsLoaded) {
            refreshStaleSections()
        } else {
            pendingRefresh = true
        }
    }

    /**
     * Stored so a page instantiated later at currentPosition gets the same state.
     */
    fun setFlipOpen(value: Boolean) {
        flipOpen = value
        getPageViewAt(currentPosition)?.setRefreshing2(value, false)
    }

    fun setSections(sectionList: List<Section>) {
        logDebug { "[setFavorites] ${sectionList.map { it.displayTitle }}" }
        // Builds cover stories at index 0, sections at 1..n and the creator at n+1; with 3
        // sections there are 5 pages and the creator is at 4.
        val newPages = ArrayList<BoardItem>(sectionList.size + 3)
        newPages.add(BoardItem.SectionItem(0, FlipboardManager.instance.user.coverStories))
        sectionList.forEach { newPages.add(BoardItem.SectionItem(newPages.size, it)) }
        sectionIds = sectionList.map { it.remoteId }
        newPages.add(BoardItem.CreatorItem(newPages.size))
        pages = newPages
        logDebug { "               -> $newPages" }
        // Titles are reloaded before notifyDataSetChanged so the strip reads the new list.
        slidingTitleLayout.setElements(this@HomeCarouselAdapter)
        notifyDataSetChanged()
        if (sectionList.isNotEmpty()) {
            if (pendingRefresh) {
                pendingRefresh = false
                refreshStaleSections()
            }
            sectionsLoaded = true
        }
    }

    fun setRestoreState(state: Pair<Int, Bundle>?) {
        pendingRestoreState = state
    }

    override fun getCount2(): Int = count
    override fun getCount(): Int = pages.size

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val item = pages[position]
        return when (item) {
            is BoardItem.CreatorItem -> {
                // A null topic from the creator is ignored.
                val presenter = BoardCreatorPresenter(activity) { topic -> if (topic != null) onCreateBoardClickListener(topic) }
                FrameLayout(container.context).also {
                    // The tag lets destroyItem and getItemPosition recover the BoardItem from the
                    // view.
                    it.tag = item
                    it.addView(presenter.contentView)
                    container.addView(it)
                    currentPage = presenter
                }
            }
            is BoardItem.SectionItem -> {
                // Taken only when the saved position matches this page, and cleared so it is
                // applied once.
                val restoreState = pendingRestoreState
                    ?.takeIf { it.first == position }
                    ?.also { pendingRestoreState = null }
                    ?.second
                QuaraVanSection(
                    activity,
                    model,
                    item.section,
                    navFrom = "home_carousel",
                    launchedFromOtherApp = false,
                    isInHomeCarousel = true,
                    openSocialCard = false,
                    topOffset = maxCardWidth + pageMargin,
                    enabledpadPageFlipOnFirstPage = false,
                    onFlipOpenStateChanged = onFlipOpenStateChanged
                ).apply {
                    onCreate(restoreState)
                    item.info = this
                    contentView.tag = item
                    container.addView(contentView)
                    // Only the page at currentPosition gets the current flip-open state.
                    if (position == currentPosition) {
                        setRefreshing2(flipOpen, false)
                    }
                }.contentView
            }
        }.also {
            logDebug { "[instantiateItem] $item : NEW (added at $position)" }
        }
    }

    /**
     * Index of the creator page; with the initial empty list, count is 2 and this is 1.
     */
    val lastIndex: Int get() = count - 1

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        val view = obj as View
        view.clearAnimation()
        container.removeView(view)
        val tag = view.tag
        logDebug { "[destroyItem] $tag : DESTROYED (was at $position)" }
        when (tag) {
            is BoardItem.CreatorItem -> currentPage = null
            is BoardItem.SectionItem -> {
                // tag.index is kept current by getItemPosition, so this checks whether the
                // destroyed page was the selected one; if so, flip-open is reported closed and
                // pending navigation is cleared.
                if (tag.index == currentPosition) {
                    onFlipOpenStateChanged(false)
                    activity.setPendingNavigation(null)
                }
                tag.info?.onDestroy()
                // Cleared so later lookups through this item see no view.
                tag.info = null
            }
        }
        container.clearDisappearingChildren()
    }

    override fun getItemPosition(obj: Any): Int {
        // Called by the pager for each live view after notifyDataSetChanged; returned indices move
        // views, POSITION_NONE makes the pager destroy them.
        val tag = (obj as View).tag as BoardItem
        return when (tag) {
            is BoardItem.CreatorItem -> {
                // The creator follows the new last index; going from 3 to 5 sections moves it from
                // 4 to 6.
                val updatePosition = lastIndex
                if (tag.index != updatePosition) {
                    logDebug { "[getItemPosition] $tag : ${tag.index} -> $updatePosition" }
                    tag.index = updatePosition
                    updatePosition
                } else {
                    logDebug { "[getItemPosition] $tag : UNCHANGED" }
                    POSITION_UNCHANGED
                }
            }
            is BoardItem.SectionItem -> {
                val sectionId = tag.section.remoteId
                // Logging is off because a section missing from the new list is an expected
                // removal.
                val pageIndex = findPageIndex(sectionId, false)
                if (pageIndex == FIND_PAGE_NOT_FOUND) {
                    logDebug { "[getItemPosition] $tag : REMOVED" }
                    POSITION_NONE
                } else if (tag.info?.isEnabled == SectionMode.newGazette()) {
                    pages[pageIndex].apply {
                        // setSections creates fresh SectionItem objects with null info, so the
                        // live view is handed to the new item for getPageViewAt, refreshes and
                        // destroyAllPages to find.
                        if (this !== tag) {
                            (this as BoardItem.SectionItem).info = tag.info
                        }
                    }
                    if (tag.index != pageIndex) {
                        logDebug { "[getItemPosition] $tag : ${tag.index} -> $pageIndex" }
                        tag.index = pageIndex
                        pageIndex
                    } else {
                        logDebug { "[getItemPosition] $tag : UNCHANGED" }
                        POSITION_UNCHANGED
                    }
                } else {
                    logDebug { "[getItemPosition] $tag : REMOVED (disposing page view because NGL setting was modified)" }
                    POSITION_NONE
                }
            }
        }
    }

    /**
     * instantiateItem returns the page view itself, so identity is the match.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj
    override fun getTitle(position: Int): CharSequence = when (val item = pages[position]) {
        is BoardItem.CreatorItem -> FlipboardManager.instance.run {
            appContext.getString(
                when {
                    isTopicLocaleMatch() && ExperimentOverrides.isSearchMoreTopicsAltEnabled() -> R.string.home_discover_tab_format_string
                    isTopicLocaleMatch() -> R.string.home_your_stories_tab
                    else -> R.string.home_search_more_topics
                }
            )
        }

        is BoardItem.SectionItem -> when {
            // A dynamic Today feed uses its author name or a fallback string; other sections use
            // the display title uppercased in the default locale, or "…" if there is none.
            item.section.isDynamicTodayFeed -> item.section.authorName
                ?: FlipboardManager.instance.appContext.getString(R.string.today_feed_title)
            else -> item.section.displayTitle?.uppercase(Locale.getDefault()) ?: "…"
        }
    }
    override fun getImage(position: Int): Image? = (pages[position] as? BoardItem.SectionItem)?.run {
        // With DARK_NEWS_AUTOMATION enabled the light masthead logo is used, otherwise the dark
        // one; the creator page has no image.
        val isLight = activity.isFlagEnabled(Flags.DARK_NEWS_AUTOMATION)
        section.meta.run {
            when {
                isLight -> mastheadLogoLight
                else -> mastheadLogoDark
            }
        }
    }
    override fun getSecondaryImage(position: Int): Image? = (pages[position] as? BoardItem.SectionItem)
        ?.section
        ?.meta
        ?.mastHeadAvatarLight
    override fun isLarge(position: Int): Boolean = isPageSelected(position)
    /**
     * Hidden needs the same check as isLarge plus a topic locale match.
     */
    override fun isHidden(position: Int): Boolean = FlipboardManager.instance.isTopicLocaleMatch() && isPageSelected(position)
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // Overscroll is how far the pager has moved past the last section toward the creator page.
        // With 5 pages, lastIndex is 4 and the threshold is 3, so position 3 with offset 0.25
        // gives 0.25.
        val itemPosition = position + positionOffset
        val mostRightItemPosition = lastIndex - 1f
        val overScroll = when {
            itemPosition > mostRightItemPosition -> itemPosition - mostRightItemPosition
            else -> 0f
        }
        val textScale = currentPage?.textScale ?: 1f
        slidingTitleLayout.applyPageScroll(overScroll, textScale, currentPage?.textOffset ?: 0f)
        onScrollPositionChanged(overScroll)

        // Gives the same 0.25 in that example, clamped to 0..1 for the creator page's slide
        // offset.
        val alpha = (itemPosition + 1f - lastIndex).clamp(0f, 1f)
        currentPage?.applySlideOffset(alpha)
    }

    override fun onPageSelected(position: Int) {
        currentPosition = position
    }

    override fun onPageScrollStateChanged(state: Int) = Unit

    internal val currentCarouselPage: BoardCreatorPresenter? get() = currentPage
    /**
     * Null entries are dropped; the whole value is null on the creator page or when the current
     * view does not exist.
     */
    val currentFeedItems: List<FeedItem>? get() = getPageViewAt(currentPosition)?.getFeedItems()?.filterNotNull()

    /** The items shown on the current page; empty on the creator page. */
    fun getFeedItems(): List<FeedItem> = currentFeedItems ?: emptyList()

    /** The remote id of the section on page [position]; null for the creator page. */
    fun getSectionIdAt(position: Int): String? = getSectionAt(position)?.remoteId
    fun getPageType(position: Int): String = when (pages[position]) {
        is BoardItem.CreatorItem -> "home_carousel_board_creation"
        is BoardItem.SectionItem -> "home_carousel_section"
    }

    /**
     * Linear scan that returns the first section page whose section matches the id; when there is
     * no match it logs a non-fatal error with both page lists, unless disabled, and returns
     * FIND_PAGE_NOT_FOUND.
     */
    fun findPageIndex(sectionId: String, logErrorIfNotFound: Boolean = true): Int {
        var pageIndex = 0
        pages.forEach { item ->
            if (item is BoardItem.SectionItem && item.section.matchesRemoteId(sectionId)) {
                return pageIndex
            }
            pageIndex += 1
        }
        if (logErrorIfNotFound) {
            logNonFatal(RuntimeException("Section not found in Home Carousel"),
                    "Looking for section: $sectionId,\n" +
                            "Current pages in adapter: $pages,\n" +
                            "Current pages in model: ${FavoritesRepository.cachedValues}")
        }
        return FIND_PAGE_NOT_FOUND
    }

    companion object {
        /**
         * Negative, so it can never equal a real page index.
         */
        private const val FIND_PAGE_NOT_FOUND = -2
    }
}
