/*
 * Builds and runs one section's feed screen: a vertical RecyclerView inside a swipe-to-refresh
 * wrapper, optionally topped by a FeedActionBar and letterboxed on large screens. The constructor
 * assembles the views, the ad manager and the FeedUpdater adapter. onCreate subscribes to feed
 * emissions, user item changes, follow changes, app foreground events and consent readiness, then
 * either refreshes the section or replays its restored events to return to a saved item.
 * handleEvent turns feed emissions into adapter changes, and the scroll listener advances
 * savedPosition and itemsSinceLastAd, reports ads that came into view and requests more. fetchAds
 * waits on consent through the shared waitingForConsent flag, and the ad manager calls back into
 * getPlacedAds and tryToPlaceAd to read and fill adapter rows.
 */
package app.feed.actionbar

import android.app.Activity
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.activity.viewModels
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.flipboard.data.models.ValidSectionLink
import common.AppStateMonitor
import common.getScreenHeight
import extensions.getScreenWidth
import util.getThemeColor
import extensions.observeOnMain
import extensions.pxToDp
import common.subscribeOnMain
import consent.CcpaConsentManager
import consent.GdprConsentManager
import core.R
import flipboard.activities.BaseActivity
import flipboard.gui.ActivePageRecyclerViewWrapper
import flipboard.gui.GridSpacingDecoration
import flipboard.gui.OverflowMenu
import flipboard.gui.board.BaseSectionPresenter
import flipboard.gui.board.FollowChangeHandler
import flipboard.gui.board.PersonalizeSheet
import flipboard.gui.board.deleteMagazine
import flipboard.gui.board.editMagazine
import flipboard.gui.section.ActionContext
import flipboard.gui.section.AuthorSheet
import flipboard.gui.section.DetailsSheet
import flipboard.gui.section.FastSectionSwitcher
import flipboard.gui.section.FeedActionsViewModel
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.gui.section.SimilarItemsController
import flipboard.gui.section.openItem
import flipboard.gui.section.showFollowOptions
import flipboard.gui.viewHolders
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.AdManager
import flipboard.service.FLAdManager
import flipboard.service.FeedItemStore
import flipboard.service.FlipboardManager
import flipboard.service.FollowingChanged
import flipboard.service.Section
import flipboard.service.SectionMessages
import flipboard.service.User
import flipboard.service.refreshSection
import flipboard.toolbox.usage.UsageEvent
import ads.AdRequestOptions
import rx.SimpleObserver
import settings.LayoutSettings
import usage.createSectionEvent
import usage.submitAdPlacementEvent
import util.ActivityUtil
import app.ads2.AppLog
import app.ads2.SectionActionHandler
import app.ads2.SectionStateStore
import util.bindTo
import util.hostActivity
import util.launchHome
import util.openFlipCompose
import util.reportNonFatal
import util.showErrorMessage
import widgets.SubsectionsBar
import java.util.TreeMap
import kotlin.math.max

/**
 * Presents a section's feed with its own action bar, places ads while the user scrolls and
 * reacts to the section's feed events.
 */
class SectionView(
        private val activity: BaseActivity,
        model: SectionStateStore,
        section: Section,
        navFrom: String,
        private val showReadMoreOnFlipboardButton: Boolean,
        private val isInHomeCarousel: Boolean,
        private val headerHeight: Int = 0,
        private val onUserSelectedSubsection: ((ValidSectionLink) -> Unit)? = null,
        private val parentSection: Section? = null,
        private val subsections: List<ValidSectionLink>? = null,
        subsectionsBarState: SubsectionsBar.State? = null,
        navFromSection: Section? = null,
        navFromItem: FeedItem? = null,
        hideActionBar: Boolean = false,
        navFromFilter: UsageEvent.Filter? = null,
        /** Whether the view shows a TV section's feed (the local TV screen). */
        val isFlipboardTv: Boolean = false) : BaseSectionPresenter(section, model, navFrom) {
    /**
     * Resolved lazily on first use from the activity's view model store; the overflow menu uses it
     * for the details and author sheets.
     */
    private val feedActionsViewModel: FeedActionsViewModel by activity.viewModels()
    /**
     * Set by fetchAds when a consent manager still needs consent and cleared by whichever consent
     * ready event arrives next, which then retries fetchAds; one flag serves both CCPA and GDPR.
     */
    private var waitingForConsent = false
    /**
     * The manager gets getPlacedAds as its view of which adapter rows already hold ads and
     * tryToPlaceAd as the callback for a loaded ad, so ad placement runs back through this view
     * and its adapter.
     */
    private val adManager: AdManager = AdManager(activity,
            false,
            adRequestOptions = AdRequestOptions(),
            placedAdsProvider = ::getPlacedAds,
            onAdReady = ::tryToPlaceAd)
    private val nglFeedConfig = section.nglFeedConfig
    private val layoutHelper: AppPromptManager = AppPromptManager(activity, adManager)
    private val screenWidth: Int = getScreenWidth()
    /**
     * Visible feed height in pixels, computed once in init and handed to the adapter.
     */
    private val viewportHeight: Int
    override val layoutManager: LinearLayoutManager
    override val usageTracker: SectionViewUsageTracker
    private val pageRecyclerWrapper: ActivePageRecyclerViewWrapper
    private val actionBar: FeedActionBar?
    private val contentLayout: LinearLayout
    override val rootView: View
    /**
     * Highest adapter position already accounted for by the scroll listener's ad reporting;
     * RecyclerView.NO_POSITION (-1) means nothing has been counted yet, as after a full reload.
     */
    private var savedPosition: Int
    /**
     * Content rows scrolled past since the last ad came into view; fetchAds passes it to the ad
     * manager.
     */
    private var itemsSinceLastAd = 0
    private val sectionHeaderController: SectionActionHandler
    private val adapter: FeedUpdater
    override val recyclerView: RecyclerView
    private val swipeRefresh: SwipeRefreshLayout
    /**
     * Becomes true on the first FeedBeginning and is not cleared in this class; until then item
     * emissions only show the spinner, and FeedEnd adds the section's items in one pass.
     */
    private var initialLoad = false

    init {
        // The chrome height depends on where the view is hosted: the carousel stacks a two-line
        // bar and a bottom margin, the standalone screen a single-line bar.
        val verticalPadding: Int
        if (isInHomeCarousel) {
            val heightOfStatusBar = activity.resources.getDimensionPixelSize(R.dimen.left_menu_twoline_height)
            val bottomMarginMosaic = activity.resources.getDimensionPixelSize(R.dimen.home_screen_margin_bottom_mosaic)
            verticalPadding = heightOfStatusBar + bottomMarginMosaic
        } else {
            verticalPadding = activity.resources.getDimensionPixelSize(R.dimen.left_menu_single_line_height)
        }
        // For example, a 2000 px screen with 160 px of padding and a 100 px header leaves a 1740
        // px viewport for the adapter's layout.
        viewportHeight = getScreenHeight(activity) - verticalPadding - headerHeight
        layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        usageTracker = SectionViewUsageTracker(true, isInHomeCarousel, parentSection, navFromSection, navFromItem, navFromFilter)
        pageRecyclerWrapper = ActivePageRecyclerViewWrapper(activity)
        // The action bar is built only for the standalone screen and only when hiding was not
        // requested; otherwise actionBar stays null and every later use goes through a
        // null-checked call.
        if (!isInHomeCarousel && !hideActionBar) {
            val bar = FeedActionBar(activity)
            bar.backButton.setOnClickListener { onBackClick(model, bar) }
            bar.flipboardButton.setOnClickListener { onFlipboardClick(bar) }
            bar.sectionTitleView.setOnClickListener { onSectionTitleClick(bar, section) }
            bar.shareButton.setOnClickListener { onShareClick() }
            bar.flipButton.setOnClickListener { onFlipClick() }
            bar.zenveVikButton.setOnClickListener { onComposeClick(section, bar) }
            bar.personalizeButton.setOnClickListener { onPersonalizeClick(section, bar) }
            bar.navFrom = "layout"
            // bindSection runs again on every FeedMiddle emission so the bar follows section
            // metadata that arrives later.
            bar.bindSection(section, parentSection, subsections, showReadMoreOnFlipboardButton)
            bar.overflowButton.setOnClickListener { overflowButton -> showOverflowMenu(bar, section, overflowButton) }
            actionBar = bar
        } else {
            actionBar = null
        }
        contentLayout = LinearLayout(activity).apply {
            setBackgroundColor(getThemeColor(hostActivity, R.attr.background_page))
            orientation = LinearLayout.VERTICAL
            actionBar?.let { bar ->
                val actionBarSize = hostActivity.resources.getDimensionPixelSize(R.dimen.left_menu_single_line_height)
                addView(bar, LinearLayout.LayoutParams.MATCH_PARENT, actionBarSize)
                // Fade the section title out while the header scrolls away
                pageRecyclerWrapper.setOnHeaderViewVisibilityChange { top ->
                    val offset = top.toFloat()
                    // The title fades linearly over the first 50 px of header offset: an offset of
                    // 20 gives alpha (50-20)/50 = 0.6, an offset of 0 gives full opacity, and
                    // anything past 50 hides it while keeping its layout space.
                    if (offset <= 50f) {
                        with(bar.sectionTitleView) {
                            alpha = (50f - offset) / 50f
                            visibility = View.VISIBLE
                        }
                    } else {
                        with(bar.sectionTitleView) {
                            alpha = 0f
                            visibility = View.INVISIBLE
                        }
                    }
                }
            }
            val params = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT)
            // In the carousel the list is pushed down by a two-line bar height, the same dimension
            // that went into viewportHeight.
            params.topMargin = if (isInHomeCarousel) resources.getDimensionPixelSize(R.dimen.left_menu_twoline_height) else 0
            addView(pageRecyclerWrapper, params)
        }
        // On large screens the content is capped at a fixed maximum width and centered in a frame
        // painted with the letterbox color; otherwise the linear layout itself is the root.
        rootView = if (FlipboardManager.instance.isLargeScreen) {
            val layout = FrameLayout(activity)
            layout.setBackgroundColor(getThemeColor(layout.hostActivity, R.attr.background_letterbox))
            layout.addView(contentLayout, FrameLayout.LayoutParams(layout.hostActivity.resources.getDimensionPixelSize(R.dimen.max_section_content_width), FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
            layout
        } else {
            contentLayout
        }

        // This must be assigned before the recycler setup below, which reads savedPosition when
        // the list is already laid out.
        savedPosition = RecyclerView.NO_POSITION

        // The header controller gets callbacks into this view for muted-source changes and for
        // inserting similar articles; its similar items controller is switched on and off in
        // onVisibilityChanged.
        sectionHeaderController = SectionActionHandler(activity, parentSection, section, onUserSelectedSubsection, model, navFromItem, rootView,
                ::notifyMutedSourcesChanged, "layout", SimilarItemsController(section, ::tryInsertSimilarArticle))
        adapter = FeedUpdater(
                activity,
                layoutManager,
                adManager,
                section,
                parentSection,
                subsections,
                subsectionsBarState,
                sectionHeaderController,
                layoutHelper,
                nglFeedConfig,
                isInHomeCarousel,
                screenWidth,
                viewportHeight,
                usageTracker)
        recyclerView = pageRecyclerWrapper.recyclerView.apply {
            layoutManager = this@SectionView.layoutManager
            adapter = this@SectionView.adapter
            addItemDecoration(GridSpacingDecoration(1, headerHeight))
            addItemDecoration(this@SectionView.adapter.itemDecoration)
            if (LayoutSettings.snapScrollingEnabled()) {
                // With snap scrolling enabled, a child is a snap target only when
                // FeedUpdater.isSnapTarget accepts its adapter position.
                SnapToChildHelper { child -> FeedUpdater.isSnapTarget(this@SectionView.layoutManager.getPosition(child)) }.attachToRecyclerView(this)
            }
            // Start counting from the last visible position once the list is laid out
            if (ViewCompat.isLaidOut(this) && !isLayoutRequested) {
                // Seeding savedPosition with the last visible row means rows already on screen at
                // start are not later reported as newly scrolled in by onScrolled.
                if (savedPosition == RecyclerView.NO_POSITION) {
                    savedPosition = this@SectionView.layoutManager.findLastVisibleItemPosition()
                }
            } else {
                // Before the first layout there is no visible position, so a one-shot listener
                // waits for it and removes itself at once so later layout passes do not run it
                // again.
                addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                        view.removeOnLayoutChangeListener(this)

                        if (savedPosition == RecyclerView.NO_POSITION) {
                            savedPosition = this@SectionView.layoutManager.findLastVisibleItemPosition()
                        }
                    }
                })
            }
        }
        swipeRefresh = pageRecyclerWrapper.swipeRefreshLayout.apply {
            // Swipe refresh is disabled for special-kind sections, which onCreate also does not
            // refresh on open.
            if (section.isSpecialKind) {
                isEnabled = false
            }
            setColorSchemeResources(R.color.refresh_indicator)
            setOnRefreshListener { onRefreshSection(section) }
            // Both the start and end offsets of the spinner are moved down by headerHeight, so its
            // path begins and ends below the header.
            setProgressViewOffset(false, headerHeight, hostActivity.resources.getDimensionPixelSize(R.dimen.refresh_indicator_offset) + headerHeight)
        }
    }

    /**
     * With firstRunExperienceRedesign set, home is launched with fixed usage labels, the back
     * transition is applied and this activity finishes; otherwise the activity's home intent is
     * started.
     */
    private fun onBackPressed(bar: FeedActionBar) {
        if (FlipboardManager.instance.firstRunExperienceRedesign) {
            launchHome(bar.context, "single_item_back", "briefing_plus_read_more_on_flipboard")
            bar.hostActivity.overridePendingTransition(R.anim.back_enter, R.anim.back_exit)
            bar.hostActivity.finish()
        } else {
            val intent = bar.hostActivity.homeIntent("single_item_back")
            bar.hostActivity.startHomeActivity(intent)
        }
    }

    /**
     * Pushes the adapter's current rows to the tracker stored for this section, if the model has
     * one.
     */
    override fun refreshUsageTracker() {
        model.usageTrackers[section]?.update(adapter.currentItems(), section, model.entryPoint)
    }

    /**
     * Activation refreshes tracking with the rows now in the adapter and caches the feed items of
     * the next five rows.
     */
    override fun onActivated() {
        super.onActivated()
        updateAdapterItems(adapter.currentItems())
        saveItemsToCache(adapter.nextItems(5))
    }

    override fun currentFeedItems(): List<FeedItem> {
        return feedItemsOf(adapter.currentItems())
    }

    override fun onVisibilityChanged(isVisible: Boolean, isUserAction: Boolean) {
        super.onVisibilityChanged(isVisible, isUserAction)
        // The similar items controller runs only while this view is visible.
        sectionHeaderController.similarItemsController?.setActive(isVisible)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The wrapper is initialized before any listener is attached to its recycler view.
        pageRecyclerWrapper.initialize()
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // When scrolling stops on an active view, the top item's id is stored per section
                // in the model; the next onCreate reads it to choose between a fresh refresh and
                // restoring that position.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && isActive) {
                    saveItemsToCache(adapter.nextItems(5))
                    val topItem = adapter.topItem()
                    model.savedItemIds[section] = topItem?.id
                    if (topItem != null) {
                        if (log.isEnabled) {
                            Log.d(if (log === AppLog.main) AppLog.appTag else "${AppLog.appTag}: ${log.name}",
                                    "[${section.title}] save position at item: ${topItem.id} - ${topItem.legacyItem.title}")
                        }
                        // Rows implementing ScrollAwareViewHolder are told the scroll came to
                        // rest, but only when a top item exists.
                        for (holder in recyclerView.viewHolders()) {
                            if (holder is ScrollAwareViewHolder) {
                                holder.onScrollIdle()
                            }
                        }
                    }
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls advance the accounting; scrolling up never lowers
                // savedPosition, so each row is counted once between reloads.
                if (dy > 0) {
                    val lastVisible = layoutManager.findLastVisibleItemPosition()
                    if (lastVisible > savedPosition) {
                        // Report the ads that scrolled into view since the last check
                        val ads = adManager.adsInRange(savedPosition, false, lastVisible, true)
                        for (adHolder in ads.values) {
                            val ad = adHolder.ad
                            model.usageTrackers[section]?.onAdScrolledIn()
                            // An ad of type "no-ad" fills a slot without content, and its
                            // impression is tracked as skipped.
                            if (ad.ad_type == "no-ad") {
                                adManager.trackImpression(adHolder.ad, adHolder.ad.impression_tracking_urls, FLAdManager.ImpressionEvent.SKIPPED)
                            }
                            val adItem = findAdItem(adHolder)
                            // placementIndex counts only feed, ad and package rows, so it differs
                            // from the adapter position when other row types sit above the ad; the
                            // ad position sent is one less than the ad's own position value.
                            val placementIndex = indexOfAdItem(adItem)
                            val drift = adItem.drift
                            ad.placementIndex = placementIndex
                            ad.sectionId = section.remoteId
                            submitAdPlacementEvent(section, placementIndex, adHolder.ad.position - 1, drift, adHolder.ad)
                            if (log.isEnabled) {
                                Log.d(if (log === AppLog.main) AppLog.appTag else "${AppLog.appTag}: ${log.name}",
                                        "Ad placement usage event: Ad ${ad.position - 1} at index $placementIndex, minPagesBeforeShown: ${ad.min_items_before_shown}, drift: $drift")
                            }
                        }
                        // If any ad came into view, the content count restarts from the row after
                        // the last such ad.
                        val lastAdIndex = ads.keys.lastOrNull() ?: -1
                        if (lastAdIndex > -1) {
                            itemsSinceLastAd = 0
                        }
                        // Worked example: savedPosition 3, lastVisible 7 and an ad at 5 give a
                        // start of max(5,3)+1 = 6, so rows 6 and 7 are counted; with no ad the
                        // start is 4 and rows 4 to 7 count; with savedPosition -1 it is 0. The cap
                        // at lastVisible keeps the range from reversing.
                        val newItems = adapter.items.subList((max(lastAdIndex, savedPosition) + 1).coerceAtMost(lastVisible), lastVisible + 1)
                        itemsSinceLastAd += countContentItems(newItems)
                        savedPosition = lastVisible
                        // Once the counters have moved, more ads are requested with the new
                        // position and count.
                        fetchAds()
                    }
                }
            }
        })
        // On each return to the foreground a running tracker restarts, and the positions the ad
        // manager reports as cleared are removed from the adapter so both stay in step.
        subscriptions.add(AppStateMonitor.states()
                .filter { it is AppStateMonitor.State.Foreground }
                .doOnNext {
                    if (model.usageTrackers[section]?.isTracking == true) {
                        model.usageTrackers[section]?.restart(section, navFrom)
                    }
                    val removedPositions = adManager.clearAds(savedPosition)
                    adapter.removeItems(removedPositions)
                }
                .bindTo(recyclerView)
                .subscribe())
        // Item changes made by the user elsewhere update or remove the matching row by item id;
        // other event types are ignored.
        subscriptions.add(FlipboardManager.instance.user.itemChanges.events()
                .observeOnMain()
                .doOnNext { event ->
                    if (event is User.ItemUpdated) {
                        adapter.updateItem(event.itemId, event.item)
                    } else if (event is User.ItemRemoved) {
                        adapter.removeItem(event.itemId)
                    }
                }
                .bindTo(rootView)
                .subscribeWith(SimpleObserver()))
        subscriptions.add(User.eventBus.events()
                .filter { it is FollowingChanged }
                .map { it as FollowingChanged }
                .observeOnMain()
                .doOnNext { event ->
                    val shownSection = parentSection ?: section
                    // The bar shows the parent section when there is one, so a follow change is
                    // matched against the parent's remote id rather than the subsection's.
                    if (shownSection.remoteId == event.section.remoteId) {
                        actionBar?.refreshFollowState(shownSection)
                    }
                }
                .bindTo(rootView)
                .subscribeWith(SimpleObserver()))
        subscriptions.add(section.eventBus.events()
                .observeOnMain()
                .doOnNext { event ->
                    if (event is Section.FeedEmission.FeedBeginning) {
                        // A new load is starting, so the stored position no longer applies and is
                        // dropped before the event is handled.
                        model.savedItemIds.remove(section)
                    }
                    handleEvent(event)
                }
                .doOnError {
                    // On a stream error the spinner stops, an error message shows on the root view
                    // and the throwable is reported as non-fatal; as with any Rx error, the stream
                    // then ends for this view.
                    swipeRefresh.isRefreshing = false
                    showErrorMessage(rootView, activity, R.string.feed_load_error, -1)
                    reportNonFatal(it, "Error occurred during NGL feed processing")
                }
                .bindTo(rootView)
                .subscribeWith(SimpleObserver()))
        val savedItemId = model.savedItemIds[section]
        // A refresh runs only when no position was saved and the section is not a special kind;
        // refreshSection's result decides whether the spinner shows.
        if (savedItemId == null && !section.isSpecialKind) {
            val refreshing = refreshSection(section, false, true)
            swipeRefresh.isRefreshing = refreshing
        } else {
            if (log.isEnabled) {
                Log.d(if (log === AppLog.main) AppLog.appTag else "${AppLog.appTag}: ${log.name}",
                        "[${section.title}] try restore position at item: $savedItemId")
            }
            // Otherwise the section's restored events are replayed through handleEvent, and on
            // their FeedEnd the list scrolls to the saved item's position in the adapter.
            subscriptions.add(section.restoredFeedEvents()
                    .observeOnMain()
                    .doOnNext { event ->
                        handleEvent(event)
                        if (savedItemId != null && event is Section.FeedEmission.FeedEnd) {
                            val index = adapter.positionOf(savedItemId)
                            if (log.isEnabled) {
                                Log.d(if (log === AppLog.main) AppLog.appTag else "${AppLog.appTag}: ${log.name}",
                                        "[${section.title}] item found; restoring position to: $savedItemId")
                            }
                            recyclerView.scrollToPosition(index)
                        }
                    }
                    .bindTo(rootView)
                    .subscribeWith(SimpleObserver()))
        }
        // Both consent streams do the same thing: if fetchAds stopped for consent, the flag is
        // cleared and fetchAds runs again, rechecking both managers. If both consents are pending,
        // the CCPA ready event retries, fetchAds finds GDPR still needed and sets the flag again,
        // and the GDPR ready event retries once more.
        subscriptions.add(CcpaConsentManager.readyEvents.events()
                .subscribeOnMain()
                .doOnNext {
                    if (waitingForConsent) {
                        val adLog = FLAdManager.log
                        if (adLog.isEnabled) {
                            Log.d(if (adLog === AppLog.main) AppLog.appTag else "${AppLog.appTag}: ${adLog.name}",
                                    "[${section.title}] consent ready is called, fetch an Ad")
                        }
                        waitingForConsent = false
                        fetchAds()
                    }
                }
                .doOnError { throwable -> reportNonFatal(throwable, null) }
                .subscribe())
        subscriptions.add(GdprConsentManager.readyEvents.events()
                .subscribeOnMain()
                .doOnNext {
                    if (waitingForConsent) {
                        val adLog = FLAdManager.log
                        if (adLog.isEnabled) {
                            Log.d(if (adLog === AppLog.main) AppLog.appTag else "${AppLog.appTag}: ${adLog.name}",
                                    "[${section.title}] GDPR consent ready is called, fetch an Ad")
                        }
                        waitingForConsent = false
                        fetchAds()
                    }
                }
                .doOnError { throwable -> reportNonFatal(throwable, null) }
                .subscribe())
    }

    override fun onDestroy() {
        // Ads are cleared and the manager released before the base class's onDestroy runs.
        adManager.clearAds(savedPosition)
        adManager.release()
        super.onDestroy()
    }

    private fun handleEvent(event: Section.FeedEmission) {
        // FeedIdle needs no action; the other branches take the adapter, ad state and spinner
        // through one load.
        when (event) {
            is Section.FeedEmission.FeedIdle -> {}
            is Section.FeedEmission.FeedBeginning -> {
                initialLoad = true
                // A load-more keeps existing rows; a full load clears the adapter, the placed ads,
                // the scroll accounting, the floating views and the ad manager state so counting
                // starts from the top again.
                if (!event.isLoadMore) {
                    adapter.clear()
                    adManager.clearAds(savedPosition)
                    savedPosition = RecyclerView.NO_POSITION
                    itemsSinceLastAd = 0
                    pageRecyclerWrapper.floatingViewCoordinator.reset()
                    adManager.resetState()
                }
            }
            is Section.FeedEmission.FeedMiddle -> {
                // Magazine sections are reset when the middle of the feed arrives, and the bar is
                // rebound to pick up new metadata.
                if (section.isMagazine) {
                    section.reset()
                }
                actionBar?.bindSection(section, parentSection, subsections, showReadMoreOnFlipboardButton)
            }
            is Section.FeedEmission.FeedItemEmission -> {
                // Items are added one by one only after a FeedBeginning has been seen; before that
                // an item emission just turns on the spinner, and FeedEnd adds the whole list.
                if (initialLoad) {
                    event.item.toValidItem()?.let { adapter.addItem(it) }
                } else {
                    swipeRefresh.isRefreshing = true
                }
            }
            is Section.FeedEmission.FeedEnd -> {
                swipeRefresh.isRefreshing = false
                if (!initialLoad) {
                    // Items that toValidItem cannot convert are skipped here, as in the item
                    // branch.
                    section.items.forEach { item -> item.toValidItem()?.let { adapter.addItem(it) } }
                }
                val firstItem = section.items.firstOrNull()?.toValidItem()
                // Open a preselected first item directly, only once per model
                if (firstItem != null && firstItem.legacyItem.preselected && !model.hasOpenedPreselectedItem) {
                    model.hasOpenedPreselectedItem = true
                    openItem(
                            firstItem,
                            section,
                            activity = activity,
                            isPreselected = true,
                            navFromItem = null,
                            navFrom = model.entryPoint)
                    // The transition is disabled so the item opens without animation, and a
                    // single-item section holding exactly one item finishes, leaving only the
                    // opened item.
                    activity.overridePendingTransition(0, 0)
                    if (section.items.size == 1 && section.isSingleItem) {
                        activity.finish()
                    }
                }
                // Read-only sections drop any undo state once loaded.
                if (section.isReadOnly) {
                    adapter.clearUndo()
                }
                // Tracking is updated only while active; onActivated catches up otherwise.
                if (isActive) {
                    updateAdapterItems(adapter.currentItems())
                }
                // The next five rows are cached on each FeedEnd, whether or not the view is
                // active.
                saveItemsToCache(adapter.nextItems(5))
            }
            is Section.FeedEmission.FeedError -> swipeRefresh.isRefreshing = false
            is Section.FeedEmission.FeedMessage -> {
                SectionMessages.show(section.serviceName, section.remoteId, event.message, isInHomeCarousel)
            }
        }
    }

    private fun fetchAds() {
        // Before the first layout the recycler has zero size, so no request is made and nothing is
        // marked as waiting.
        val width = recyclerView.width
        val height = recyclerView.height
        if (width > 0 && height > 0) {
            // CCPA is checked before GDPR; if either still needs consent, waitingForConsent is set
            // and the method returns, leaving the retry to the consent subscriptions in onCreate.
            if (CcpaConsentManager.needsConsent()) {
                val adLog = FLAdManager.log
                if (adLog.isEnabled) {
                    Log.d(if (adLog === AppLog.main) AppLog.appTag else "${AppLog.appTag}: ${adLog.name}",
                            "[${section.title}] Waiting for CCPA Consent to fetch ads")
                }
                waitingForConsent = true
                return
            }
            if (GdprConsentManager.needsConsent()) {
                val adLog = FLAdManager.log
                if (adLog.isEnabled) {
                    Log.d(if (adLog === AppLog.main) AppLog.appTag else "${AppLog.appTag}: ${adLog.name}",
                            "[${section.title}] Waiting for GDPR Consent to fetch ads")
                }
                waitingForConsent = true
                return
            }
            // Sizes go to the ad manager in dp, with the height excluding the adapter's header; a
            // 1080 by 1800 px list with a 200 px header at density 2.5 gives 432 by 640 dp.
            adManager.fetchAds(
                    section,
                    section.remoteId,
                    pxToDp(width, activity),
                    pxToDp(height - adapter.headerHeight, activity),
                    savedPosition,
                    itemsSinceLastAd,
                    activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE,
                    pageRecyclerWrapper.floatingViewCoordinator,
                    ::getNeighboringUrls,
                    ::getBrandSafetyTargetingKeys)
        }
    }

    /**
     * Called by the ad manager when an ad is ready; the adapter places it relative to
     * savedPosition and runs a callback that reports the placement back to the manager.
     */
    private fun tryToPlaceAd(adHolder: FLAdManager.AdHolder) {
        adapter.placeAd(adHolder, placementContext, savedPosition, pageRecyclerWrapper.floatingViewCoordinator) {
            adManager.onAdPlaced(adHolder, section, pageRecyclerWrapper.floatingViewCoordinator)
        }
    }

    /**
     * Both targeting lookups are taken around savedPosition, the last counted row.
     */
    private fun getBrandSafetyTargetingKeys() = adapter.brandSafetyTargetingKeys(savedPosition)

    private fun getNeighboringUrls(): List<String> = adapter.neighboringUrls(savedPosition)

    /**
     * Finds the adapter row holding the given ad holder, compared with equals.
     */
    private fun findAdItem(adHolder: FLAdManager.AdHolder) = adapter.items.filterIsInstance<AdItem<*>>().first { it.adHolder == adHolder }

    /**
     * Rows [header, feed, ad] give index 1 for the ad, because the header is filtered out before
     * indexOf; a row not in the list gives -1.
     */
    private fun indexOfAdItem(packageAdItem: AdItem<*>) = adapter.items.filter { it is FeedItemViewModel || it is AdItem<*> || it is PackageItem }.indexOf(packageAdItem)

    /**
     * Keys are adapter positions in ascending order; rows [feed, ad A, feed, ad B] give {1: A, 3:
     * B}, and ad rows without a holder are left out.
     */
    private fun getPlacedAds(): TreeMap<Int, FLAdManager.AdHolder> {
        val placedAds = TreeMap<Int, FLAdManager.AdHolder>()
        adapter.items.forEachIndexed { index, item ->
            (item as? AdItem<*>)?.adHolder?.let {
                placedAds[index] = it
            }
        }
        return placedAds
    }

    private fun onRefreshSection(section: Section) {
        // Swipe refresh uses the same refreshSection arguments as the initial load and the compose
        // result.
        refreshSection(section, false, true)
    }

    private fun tryInsertSimilarArticle(item: FeedItem) {
        item.toValidItem()?.let { validItem ->
            val index = layoutManager.findLastVisibleItemPosition() + 1
            // The item is skipped when findLastVisibleItemPosition() returned a negative value, so it is inserted only at
            // index 1 or later.
            if (index > 0) {
                log.info("Inserting item at $index.")
                adapter.insertItem(validItem, index)
            }
        }
    }

    private fun updateAdapterItems(items: List<FeedListItem>) {
        // Only the usage tracker receives the list; the adapter is not changed here.
        model.usageTrackers[section]?.update(items, section, model.entryPoint)
    }

    private fun saveItemsToCache(items: List<FeedListItem>) {
        // Rows are reduced to their feed items, keyed by id with the section's private-feed flag,
        // and passed to the section sync store.
        val map: Map<String, FeedItem> = FeedItemStore.mapById(feedItemsOf(items), false, section.isPrivateFeed)
        FlipboardManager.instance.sectionSync.addItem(map)
    }

    private fun notifyMutedSourcesChanged() {
        // Called by the header controller when muted sources change, so the adapter can react to
        // the new set.
        adapter.onMutedSourcesChanged()
    }

    private fun onComposeClick(section: Section, bar: FeedActionBar) {
        // The compose event is submitted before the screen opens, and only a RESULT_OK result
        // refreshes the section.
        createSectionEvent(section.usageType, "flip_compose").submit()
        // 23422 is the request code of the compose screen
        openFlipCompose(bar.hostActivity, section.meta.profileSectionLink, section.remoteId, 23422) { _, resultCode, _ ->
            if (resultCode == Activity.RESULT_OK) {
                refreshSection(section, false, true)
            }
        }
    }

    private fun onPersonalizeClick(section: Section, bar: FeedActionBar) {
        // Personalization and the follow change it reports apply to the parent section when this
        // view shows a subsection.
        val target = parentSection ?: section
        PersonalizeSheet.show(bar.hostActivity, target, UsageEvent.MethodEventData.personalize, "layout_nav_bar",
                onResult = { followed ->
                    FollowChangeHandler.onFollowChanged(bar.hostActivity, target, "layout_nav_bar", followed)
                })
    }

    private fun showOverflowMenu(bar: FeedActionBar, section: Section, anchor: View) {
        // The open-home entry is always present; the others depend on the section's kind and
        // ownership and are added in this order.
        val menu = OverflowMenu(bar.hostActivity, anchor)
        menu.addItem(R.string.open_home_menu_action) { openMenu(false) }
        if (!section.isBundle) {
            menu.addItem(R.string.details_action) {
                feedActionsViewModel.showDetails(ActionContext(bar.hostActivity, section, "layout"), DetailsSheet.Args(section))
            }
        }

        if (section.isAuthorSection || section.isUserProfile || section.isFollowingAuthor) {
            menu.addItem(R.string.view_author_menu_action) {
                feedActionsViewModel.showAuthor(ActionContext(bar.hostActivity, section, "layout_nav_bar"), AuthorSheet.Args(section))
            }
        }

        val isMine = section.isOwnedBy(FlipboardManager.instance.user)
        // Edit and delete appear only for magazines the current user owns; edit does nothing when
        // the user's magazine list has no entry with this remote id.
        if (section.isMagazine && isMine) {
            menu.addItem(R.string.show_edit_magazine_action) {
                val magazines = FlipboardManager.instance.user.magazines
                val magazine = magazines.firstOrNull { it.remoteid == section.remoteId }
                if (magazine != null) {
                    editMagazine(magazine, bar.hostActivity, null, "section_item")
                }
            }
            menu.addItem(R.string.delete_magazine_action) {
                deleteMagazine(bar.hostActivity, section, UsageEvent.MethodEventData.overflow_menu, "layout")
            }
        }

        // Profile, info and messaging entries are skipped entirely for edition sections.
        if (!section.isEdition) {
            if (section.isUserProfile) {
                section.meta.profileSectionLink?.let { profile ->
                    menu.addItem(R.string.profile_title) {
                        ActivityUtil.openProfile(bar.hostActivity, profile)
                    }
                }

                if (section.remoteIdOrNull != null) {
                    // The info title uses the profile wording for personal sections and the
                    // section wording otherwise, with the section title filled in.
                    val infoTitle = bar.context.getString(if (section.isPersonal) R.string.profile_info_with_name else R.string.section_info_with_name, section.title)
                    menu.addItemWithTitle(infoTitle) {
                        ActivityUtil.openSectionInfo(section, bar.hostActivity)
                    }
                }
            }
            if (section.isProfile) {
                section.remoteIdOrNull?.let { userId ->
                    menu.addItem(R.string.user_messaging_menu_item) {
                        ActivityUtil.Messaging.openConversation(bar.hostActivity, userId, section.meta.authorUsername, section)
                    }
                }
            }
        }

        // Follow options are offered only for sections the user follows but does not own.
        if (!isMine && FlipboardManager.instance.user.isFollowing(section)) {
            menu.addItem(R.string.follow_actions_button_text) {
                showFollowOptions(bar.hostActivity, section)
            }
        }

        menu.show()
    }

    private fun onFlipboardClick(bar: FeedActionBar) {
        onBackPressed(bar)
    }

    private fun onSectionTitleClick(bar: FeedActionBar, section: Section) {
        // With a parent section the switcher also gets the sibling subsections and the selection
        // callback; otherwise it opens with the section alone.
        if (parentSection != null) {
            FastSectionSwitcher(bar.hostActivity, section, parentSection, subsections, onUserSelectedSubsection).show()
        } else {
            FastSectionSwitcher(bar.hostActivity, section).show()
        }
    }

    private fun onShareClick() {
        sectionHeaderController.share("layout_nav_bar")
    }

    private fun onFlipClick() {
        sectionHeaderController.flip("layout_nav_bar")
    }

    private fun onBackClick(model: SectionStateStore, bar: FeedActionBar) {
        // Entries from a push notification go through onBackPressed's home-launch path; any other
        // entry just finishes the activity.
        if (model.entryPoint == "push_notification") {
            onBackPressed(bar)
        } else {
            bar.hostActivity.finish()
        }
    }

    /** What the native ad rows of the feed report about the ads they show. */
    interface AdListener2 {
        /** [ad] is shown in [view]. */
        fun onAdBound(ad: Ad, view: View)

        /** The user tapped [ad]. */
        fun onAdClick(ad: Ad)

        /** The measurement session of [ad] began. */
        fun onSessionBegun(ad: Ad)

        /** The measurement session of [ad] ended. */
        fun onSessionEnded(ad: Ad)
    }

    interface AdEventListener {
        fun onAdImpression(ad: Ad)

        fun onAdViewReady(ad: Ad, view: View)

        fun onAdClicked(ad: Ad)

        fun onAdDismissed(ad: Ad)
    }

    companion object {
        /**
         * Feed, scroll and restore messages go through this log, while consent and ad-fetch
         * messages use the ad manager's log; each message's tag is the app tag alone for the main
         * log, or the app tag plus the log's name.
         */
        private val log = AppLog.getOrCreate("curated package")
    }
}
