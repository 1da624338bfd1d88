/*
 * Shows one storyboard feed item as a horizontally paged carousel with a panning background behind
 * its multi-page entries. bind turns the item's children into StoryboardItem entries: flagged
 * children are dropped, multi-page children become one entry per page, and companion ads are
 * inserted. It then hands the list to CarouselView, which calls back into createItemView for each
 * page. ViewPager callbacks move the background, track viewed items, log ad impressions and send
 * swipe usage events. onPageActiveChanged opens and closes a viewing period whose duration and
 * counts are logged when it closes.
 */
package flipboard.gui.section.item

import android.content.Context
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import io.reactivex.disposables.Disposable
import androidx.viewpager.widget.ViewPager
import callbacks.AdItemCallbacks
import flipboard.app.flipping.FlipEvents
import flipboard.gui.CarouselView
import flipboard.gui.FLTextIntf
import flipboard.gui.PanningImageView
import flipboard.gui.bindView
import flipboard.gui.section.CarouselPage
import flipboard.gui.section.SectionViewAdapter
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.AdService
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import lifecycle.bindToActivityContextDestroyed
import res.R
import util.MathHelper
import util.hasOverlayCustomizations
import extensions.observeOnMain
import app.ads.VerifiedNativeAdSession
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicInteger

/**
 * Serves as the carousel's view adapter and its page-change listener, so CarouselView and the
 * ViewPager drive every method below once bind has run.
 */
class StoryboardCarouselView(context: Context) : FrameLayout(context), ChildViewHolder,
    AdItemCallbacks, CarouselView.ViewAdapter<StoryboardCarouselView.StoryboardItem>,
    ViewPager.OnPageChangeListener {
    private var feedItem: FeedItem? = null
    /**
     * Set only by bind; trackPageView, logAdImpression and onPageSelected index into it, so they
     * must not run before bind.
     */
    private lateinit var carouselItems: List<StoryboardItem>
    private var parentSection: Section? = null
    private lateinit var section: Section
    /**
     * Page index given to the first page of a multi-page child and to every single-page entry;
     * trackPageView counts a page only when its index equals this value.
     */
    private var startIndex: Int = 0
    /**
     * Read in createItemView, so setViewFlags must be called before any page is created.
     */
    private lateinit var storyBoardViewFlags: SectionViewAdapter.ItemViewFlags
    private lateinit var storyBoardClickListener: View.OnClickListener
    /**
     * Invoked from onPageSelected, so setStoryboardListeners must be called before the first swipe
     * between different items.
     */
    private lateinit var onHorizontalPageChange: () -> Unit

    var sectionViewUsageTracker: SectionViewUsageTracker? = null

    /**
     * Start of the current viewing period, or -1 when no period is open; onPageActiveChanged logs
     * a duration only when this is above 0.
     */
    private var viewStartTime = -1L
    /**
     * Carousel positions of a multi-page child's first and last page entries; computePanOffset
     * keeps the background centred only between them.
     */
    private var multiPageStart = -1
    private var multiPageEnd = -1
    /**
     * Stays -1 until the first onPageSelected, and page tracking in onPageActiveChanged and
     * onPageSelected is skipped until then.
     */
    private var currentPage = -1

    /**
     * Pixel offset from the previous onPageScrolled call, used to pan the background by the
     * difference.
     */
    private var lastScrollPosition = 0

    private val carouselView by bindView<CarouselView>(this, R.id.carousel_view)
    private val panningBackgroundImageView by bindView<PanningImageView>(this, R.id.panning_background_image_view)
    /**
     * Counts ad bus events equal to this item's flint ad during one active period; it is reset on
     * activation and read on deactivation.
     */
    private val viewCounter = AtomicInteger(0)
    /**
     * Distinct items whose display metric was logged during the current period; their count goes
     * into logViewed and the list is cleared afterwards.
     */
    private val viewedItems = arrayListOf<FeedItem>()

    private var activeSubscription: Disposable? = null

    private var storyboardVerificationSession: VerifiedNativeAdSession? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.carousel_view_item_carousel, this)
    }

    /**
     * Returns the number of carousel items that come before the first one showing
     * the item at [adIndex] of the feed item's items.
     *
     * This is used to place companion ads.
     */
    private fun countItemsBeforeAd(adIndex: Int, storyBoardCarouselItemList: List<StoryboardItem>): Int {
        // If feedItem or its items are null, item is null, and the count stops at the first entry
        // without a feed item, such as an ad entry. Example: children [A, B with two pages, C]
        // give entries [A, B0, B1, C], so adIndex 2 finds C and returns 3.
        val item = this.feedItem?.items?.get(adIndex)
        return storyBoardCarouselItemList.takeWhile { it.feedItem2 != item }.size
    }

    private fun buildCarouselItems(storyboardItem: FeedItem): List<StoryboardItem> {
        val carouselItems = ArrayList<StoryboardItem>()
        /* Remove the items the user flagged; if none are left, keep a single item */
        if (storyboardItem.flintAd == null) {
            // Replaces the children list in place. If every child is flagged, the first child is
            // kept; if there were no children, a new "status" item is kept.
            val filteredItems =
                (storyboardItem.items?.filter { it ->
                    !FlipboardManager.instance.user.isFlagged(it, false)
                } ?: listOf())
                    .ifEmpty {
                        listOf(
                            storyboardItem.items?.firstOrNull() ?: FeedItem("status")
                        )
                    }
            storyboardItem.items = filteredItems
        }

        storyboardItem.items?.let {
            it.forEach {
                // trackPageView reads parentGroup and only tracks viewed items when it is set.
                it.parentGroup = feedItem
                val span = it.multiPageSpan
                // Example: span 3 with startIndex 0 adds pages 0, 1 and 2. multiPageStart becomes
                // the position of page 0 and multiPageEnd the position of page 2.
                if (span > 0) {
                    // Each page of a multi-page item gets its own carousel entry
                    for (pageIndex in startIndex until startIndex + span) {
                        if (pageIndex == startIndex) {
                            multiPageStart = carouselItems.size
                        }
                        multiPageEnd = carouselItems.size
                        carouselItems.add(StoryboardItem(it, pageIndex))
                    }
                } else {
                    carouselItems.add(StoryboardItem(it, startIndex))
                }
            }
        }
        storyboardItem.flintAd?.let { ad ->
            ad.companion_ads
                // An index of -3 appends the companion ad at the end
                ?.filter { it.index >= 0 || it.index == -3 }
                ?.forEach {
                    if (it.companion_ad != null) {
                        // Non-negative indexes refer to the children list and are mapped to
                        // carousel positions; an index of -3 appends. Each insertion shifts the
                        // entries after it by one.
                        val companionAdIndex = if (it.index >= 0) {
                            countItemsBeforeAd(it.index, carouselItems)
                        } else {
                            carouselItems.size
                        }
                        carouselItems.add(companionAdIndex, StoryboardItem(it.companion_ad, startIndex))
                    }
                }
        }
        return carouselItems
    }

    /**
     * Returns a shift as a fraction of the view width. Example: with multiPageStart 2, position
     * 1.25 gives 0.75, pushing the background right. With multiPageEnd 4, position 4.5 gives -0.5.
     * Inside the range the result is 0.
     */
    private fun computePanOffset(absolutePosition: Float): Float {
        return when {
            absolutePosition < multiPageStart ->
                MathHelper.clamp(multiPageStart - absolutePosition, 0f, 1f)
            absolutePosition > multiPageEnd ->
                MathHelper.clamp(multiPageEnd - absolutePosition, -1f, 0f)
            else -> 0f
        }
    }

    private fun trackPageView(pageIndex: Int) {
        // This is the entry's page index, not a list position; ad entries have no feed item and
        // are skipped.
        val storyBoardCarouselItem = carouselItems[pageIndex].index
        carouselItems[pageIndex].feedItem2?.let { feedItem ->
            // Only the first page of a multi-page item is counted
            if (storyBoardCarouselItem == startIndex) {
                feedItem.parentGroup?.let {
                    sectionViewUsageTracker?.trackViewedItems(
                        listOf(feedItem),
                        it,
                        section,
                        "story_board"
                    )
                }

                // An album logs the display metric of each of its children instead of its own.
                if (feedItem.isAlbum) {
                    feedItem.items?.forEach { carouselAlbumItem ->
                        trackItemDisplay(carouselAlbumItem)
                    }
                } else {
                    trackItemDisplay(feedItem)
                }
            }
        }
    }

    private fun trackItemDisplay(feedItem: FeedItem) {
        // Items without a display metric are neither logged nor added to viewedItems.
        feedItem.metricValues?.display?.let {
            AdService.logDisplay(it, null, false, false)
            if (!viewedItems.contains(feedItem)) {
                viewedItems.add(feedItem)
            }
        }
    }

    private fun logAdImpression(index: Int) {
        carouselItems[index].ad?.also {
            // Skipped when the ad has no impression value or is already marked as logged. Entries
            // without an ad do nothing.
            if (it.impressionValue != null && !it.impressionLogged) {
                AdService.logAdEvent(
                    it.impressionValue,
                    AdService.AdEventType.IMPRESSION,
                    it.impression_tracking_urls,
                    false,
                    it,
                    null
                )
            }
        }
    }

    fun setupVerificationSession() {
        // Leaves the session null when the item has no flint ad or no verification scripts.
        storyboardVerificationSession = feedItem?.flintAd?.vendor_verification_scripts?.let { list ->
            VerifiedNativeAdSession.sessionForView(this, context, list)
        }
    }

    override fun onPageActiveChanged(active: Boolean): Boolean {
        // Page-level tracking needs a selected page, so before the first onPageSelected only the
        // verification session below is updated.
        if (currentPage >= 0) {
            val v = carouselView.getViewAt(currentPage)

            if (active) {
                viewStartTime = SystemClock.elapsedRealtime()
                trackPageView(currentPage)

                if (v is StoryboardPageView) {
                    panningBackgroundImageView.startPanning()
                }
                (v as? CarouselPage)?.setCarouselPageActive(true)
                viewCounter.set(0)

                // Counts bus events for this item's ad while the page is active; the subscription
                // is disposed when the page becomes inactive.
                activeSubscription = AdService.adEventBus.asObservable()
                    .doOnNext { adHolder ->
                        if (adHolder == feedItem?.flintAd) {
                            viewCounter.incrementAndGet()
                        }
                    }.subscribe()
            } else if (feedItem != null) {
                // Logs only for an open period with a viewed metric; a zero count is sent as null.
                if (feedItem?.metricValues?.viewed != null && viewStartTime > 0L) {
                    val itemsViewed = viewCounter.get()
                    AdService.logViewed(
                        feedItem?.metricValues?.viewed,
                        SystemClock.elapsedRealtime() - viewStartTime,
                        viewedItems.size,
                        if (itemsViewed == 0) null else itemsViewed,
                        isCardAd = false
                    )
                }
                // Closes the period and clears its state so the next activation starts fresh.
                viewStartTime = -1
                if (v is StoryboardPageView) {
                    panningBackgroundImageView.stopPanning()
                }
                (v as? CarouselPage)?.setCarouselPageActive(false)
                activeSubscription?.dispose()
                activeSubscription = null

                viewedItems.clear()
            }
        }

        // Runs even when no page is selected. On deactivation the finished session is replaced
        // with a new one, ready for the next activation.
        if (active) {
            storyboardVerificationSession?.also {
                it.startSession()
                it.trackImpression()
            }
        } else {
            storyboardVerificationSession?.finishSession()
            setupVerificationSession()
        }
        return active
    }

    override fun bind(parentSection: Section?, section: Section, feedItem: FeedItem) {
        this.feedItem = feedItem
        this.parentSection = parentSection
        this.section = section
        // Adapter and listener are set before setItems so CarouselView can build pages through
        // createItemView.
        carouselView.setViewAdapter(this)
        carouselView.setOnPageChangeListener(this)
        carouselItems = buildCarouselItems(feedItem)
        carouselView.setItems(carouselItems)
        val isStoryboardArrowHintDisabled: Boolean =
            feedItem.items?.firstOrNull()?.customizer?.customizations?.storyboardArrowHintDisabled == true
        // The hint is shown only with at least two entries and when the first child's
        // customizations do not disable it.
        if (carouselItems.size > 1 && !isStoryboardArrowHintDisabled) {
            carouselView.showArrowHint()
        }
        carouselView.bindItem(section, feedItem)
        if (feedItem.flintAd != null) {
            carouselView.markAsAd()
        }
        setupVerificationSession()
    }

    override fun getItem(): FeedItem? {
        return feedItem
    }

    fun getFeedItem(): FeedItem? {
        return feedItem
    }

    fun setFeedItem(feedItem: FeedItem?) {
        this.feedItem = feedItem
    }

    override fun getView(): StoryboardCarouselView {
        return this
    }

    override fun isDetachable(): Boolean {
        return false
    }

    override fun getItemViewType(
        storyBoardCarouselItem: StoryboardItem,
        index: Int
    ): Int {
        // Every entry uses view type 0; createItemView ignores convertView and builds a new view
        // each time.
        return 0
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // A flip in progress stops the background; both subscriptions end when the hosting
        // activity is destroyed.
        FlipEvents.events().filter { it.type == FlipEvents.Type.FLIP_STARTED }
            .observeOnMain()
            .doOnNext { panningBackgroundImageView.stopPanning() }
            .bindToActivityContextDestroyed(this)
            .subscribe()

        // Any user event rebuilds the pages, so a newly flagged item is redrawn as the dismissed
        // text cell in createItemView.
        FlipboardManager.instance.user.eventBus.asObservable()
            .bindToActivityContextDestroyed(this)
            .subscribe { carouselView.refresh(true) }
    }

    override fun isOffsetHandled(offset: Int): Boolean {
        return false
    }

    override fun onPageScrolled(
        position: Int,
        positionOffset: Float,
        positionOffsetPixels: Int
    ) {
        // Example: a previous offset of 100 px and a current offset of 130 px give a delta of 30,
        // which panBy applies inside the multi-page range.
        val delta = positionOffsetPixels - lastScrollPosition
        val absolutePosition = position + positionOffset
        val offset = computePanOffset(absolutePosition)

        panningBackgroundImageView.stopPanning()
        panningBackgroundImageView.translationX = measuredWidth * offset

        // Inside the multi-page range the background pans along with the scroll
        if (offset == 0f) {
            // A zero pixel offset means the pager has settled on a page, so automatic panning
            // resumes; while dragging, the background follows the finger instead.
            if (positionOffsetPixels == 0) {
                panningBackgroundImageView.startPanning()
            } else {
                panningBackgroundImageView.stopPanning()
                panningBackgroundImageView.panBy(delta)
            }
        }
        lastScrollPosition = positionOffsetPixels
    }

    override fun onPageSelected(position: Int) {
        // The first selection only records the position, because there is no previous page to
        // compare against.
        if (carouselView.viewCount > 0 && currentPage >= 0) {
            val previousPageView = carouselView.getViewAt(currentPage)
            val currentPageView = carouselView.getViewAt(position)
            // Moving to a different underlying item counts as a real page change, with tracking, a
            // swipe event and the callback. Moving between pages of the same multi-page item, such
            // as B0 to B1, only toggles the page views.
            if (position != currentPage &&
                carouselItems[currentPage].feedItem2 != carouselItems[position].feedItem2) {
                (currentPageView as? CarouselPage)?.setCarouselPageActive(true)
                (previousPageView as? CarouselPage)?.setCarouselPageActive(false)

                /* Log usage event */
                trackPageView(position)
                val event = UsageEvent.create(UsageEvent.EventAction.swipe, UsageEvent.EventCategory.general)
                event.set(UsageEvent.CommonEventData.section_id, section.remoteId)
                event.set(
                    UsageEvent.CommonEventData.nav_from,
                    feedItem?.findAdditionalUsage()?.get("franchise_source")
                )
                event.set(UsageEvent.CommonEventData.number_items, carouselItems.size)
                event.set(UsageEvent.CommonEventData.page_num, position)
                event.submit()
                onHorizontalPageChange()
            } else {
                if (position != currentPage) {
                    (previousPageView as? StoryboardPageView)?.setCarouselPageActive(false)
                    (currentPageView as? StoryboardPageView)?.setCarouselPageActive(true)
                }
            }
            // Checked on every selection once a previous page exists; logAdImpression itself skips
            // entries without an unlogged impression.
            logAdImpression(position)
        }
        currentPage = position
    }

    override fun onPageScrollStateChanged(state: Int) {}

    override fun createItemView(
        storyBoardCarouselItem: StoryboardItem,
        index: Int,
        convertView: View?,
        parent: ViewGroup
    ): View {
        val feedItem = storyBoardCarouselItem.feedItem2
        val pageIndex = storyBoardCarouselItem.index
        val ad = storyBoardCarouselItem.ad

        // A null feed item means the entry was built from a companion ad.
        return if (feedItem != null) {
            // Flagged items get a plain text cell showing the dismissed message, which keeps the
            // click listener.
            if (FlipboardManager.instance.user.isFlagged(feedItem, false)) {
                val viewHolder = TextItemViewHolder(context, this, R.layout.item_section_single_text)
                (viewHolder.view.findViewById<View>(R.id.fl_text) as FLTextIntf).setText(
                    resources.getString(R.string.carousel_dismissed_cell_msg)
                )
                viewHolder.view.apply {
                    setOnClickListener(storyBoardClickListener)
                }
            } else if (feedItem.isMultiPage) {
                // The first page of a multi-page item sets the panning background
                if (pageIndex == 0) {
                    panningBackgroundImageView.image = feedItem.image
                }

                val view = StoryboardPageView(context)
                view.setHeights(
                    headerHeight = carouselView.headerHeight,
                    footerHeight = parent.measuredHeight - carouselView.headerHeight
                )
                view.index = pageIndex
                view.bind(parentSection, section, feedItem)
                view
            } else {
                // Image items with overlay customizations use the storyboard page layout;
                // everything else uses the shared section item view.
                if (!feedItem.isImage || !hasOverlayCustomizations(feedItem.overlayCustomizations)) {
                    val viewHolder = SectionViewAdapter.createItemView(
                        LayoutInflater.from(context), parent, section, null, feedItem, false,
                        storyBoardViewFlags, true, false, storyBoardClickListener,
                        gridMode = false,
                        sectionViewUsageTracker = sectionViewUsageTracker
                    )
                    viewHolder.bind(parentSection, section, feedItem)
                    viewHolder.view.apply {
                        setOnClickListener(storyBoardClickListener)
                    }
                    (viewHolder as? AdItemCallbacks)?.isOffsetHandled(carouselView.headerHeight)
                    viewHolder.view
                } else {
                    val view = StoryboardPageView(context)
                    view.setHeights(
                        headerHeight = carouselView.headerHeight,
                        footerHeight = parent.measuredHeight - carouselView.headerHeight
                    )
                    view.index = pageIndex
                    view.bind(parentSection, section, feedItem)
                    view
                }
            }
        } else {
            (inflate(context, R.layout.item_ad_view, null) as AdItemView).apply {
                // The asset is chosen for this view's current width and height, so a view built
                // before layout sees zero sizes.
                bindAd(
                    section,
                    AdService.AdHolder(
                        ad,
                        ad?.getBestAssetToDisplay(
                            this@StoryboardCarouselView.width,
                            this@StoryboardCarouselView.height,
                            false
                        )
                    )
                )
                bind(parentSection, section, ad?.item)
            }
        }
    }

    fun setViewFlags(itemViewFlags: SectionViewAdapter.ItemViewFlags) {
        this.storyBoardViewFlags = itemViewFlags
    }

    fun setStoryboardListeners(onClickListener: View.OnClickListener, onHorizontalPageChange: () -> Unit) {
        this.storyBoardClickListener = onClickListener
        this.onHorizontalPageChange = onHorizontalPageChange
    }

    /**
     * Exactly one of feedItem and ad is set, because only the two public constructors can create
     * an entry. index is the page index within a multi-page item.
     */
    class StoryboardItem private constructor(private val feedItem: FeedItem?, val ad: Ad?, val index: Int) {
        constructor(feedItem: FeedItem, index: Int) : this(feedItem, ad = null, index)
        constructor(ad: Ad, index: Int) : this(feedItem = null, ad, index)
        val feedItem2 get() = feedItem
    }
}
