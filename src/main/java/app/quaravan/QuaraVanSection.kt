/*
 * Shows one section screen that can switch between a flip pager and a stacked scrolling feed, with
 * an optional subsections bar above it. onCreate requests a feed update, reads the sidebar group
 * hinted as "tabs", and either shows the section itself or its first subsection. Every switch goes
 * through loadSection, which tears down the current child view and builds the next one. The child
 * views share feedView, currentSection, refreshRequested, translationOffset and parcelState. The
 * SectionView calls made on this object are forwarded to whichever feed view is current, so
 * onCreate must run before they do anything.
 */
package app.quaravan

import android.annotation.SuppressLint
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.core.view.doOnLayout
import androidx.recyclerview.widget.RecyclerView
import com.flipboard.data.models.ValidSectionLink
import com.google.android.material.snackbar.Snackbar
import config.NglConfig
import app.events.DefaultObserver
import extensions.getColorCompat
import extensions.observeOnMain
import app.feed.actionbar.SectionView as StackedSectionView
import flipboard.activities.FlipboardActivity
import flipboard.gui.RefreshLayout
import flipboard.gui.board.SectionFeedView as SectionView
import flipboard.gui.section.SectionPageController
import flipboard.model.FeedItem
import flipboard.model.toValidSectionLink
import flipboard.service.ConfigSettingStore
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.space.QuaraVanSubsectionsBar
import flipboard.toolbox.usage.UsageEvent
import res.R
import usage.UsageTracker
import app.ads2.CacheManager
import app.ads2.SectionStateStore
import util.bindTo
import util.logNonFatal

/**
 * Renders a topic space section together with its subsections bar.
 */
class QuaraVanSection(
        private val activity: FlipboardActivity,
        private val model: SectionStateStore,
        private val section: Section,
        private val navFrom: String,
        private val navFromSection: Section? = null,
        private val navFromItem: FeedItem? = null,
        private val navFromFilter: UsageEvent.Filter? = null,
        private val launchedFromOtherApp: Boolean,
        private val isInHomeCarousel: Boolean,
        private val openSocialCard: Boolean = false,
        private val topOffset: Int,
        private val enabledpadPageFlipOnFirstPage: Boolean,
        private val onFlipOpenStateChanged: ((Boolean) -> Unit)? = null): SectionView {

    /**
     * Inflated without a parent, so the layout params come from whoever adds this view.
     */
    @SuppressLint("InflateParams")
    val contentView: ViewGroup = LayoutInflater.from(activity).inflate(R.layout.topic_space_section, null) as ViewGroup
    private val sectionContainer: ViewGroup = contentView.findViewById(R.id.topic_space_section_container)
    private val subsectionsBar = contentView.findViewById<QuaraVanSubsectionsBar>(R.id.topic_space_subsections_bar)
    private val loadingView = contentView.findViewById<ProgressBar>(R.id.topic_space_loading)
    /**
     * The feed view on screen now; null until the first loadSection, and every forwarding member
     * below tolerates that.
     */
    private var feedView: SectionView? = null
    /**
     * Used by loadSection to tell a real switch from picking the section already shown.
     */
    private var currentSection: Section? = null
    /**
     * Remembered so a feed view built later starts with the latest refresh state.
     */
    private var refreshRequested = false
    /**
     * How far the subsections bar has slid up, kept between minus the bar height and 0.
     */
    private var translationOffset: Float = 0f
    /**
     * One holder shared by the bar and every feed view, so their saved state survives when the
     * feed view is swapped.
     */
    private val parcelState = ParcelState()
    private val scrollListener: RecyclerView.OnScrollListener

    /**
     * Receives flip progress from the current pager and reports whether the first page is open.
     */
    private fun onFlipProgressChanged(percent: Float, newIndex: Int, oldIndex: Int) {
        // clean up rounding errors
        var newPercent = percent
        // Snaps near-edge values. For example 0.0004 becomes 0, so the callback gets false, and
        // 0.9995 becomes 1.
        if (percent < 0.001) {
            newPercent = 0f
        } else if (percent > 0.999) {
            newPercent = 1f
        }
        // For a flip that involves the first page, the callback gets true while the pager is off
        // page 0 (percent above 0) and false once it rests on page 0 (percent 0).
        if (oldIndex == 0 || newIndex == 0) {
            onFlipOpenStateChanged?.invoke(newPercent != 0f)
        }
    }

    /**
     * Keeps the activity's active flip view in step with the page the pager rests on.
     */
    private fun onPageSelected(newIndex: Int, programmatic: Boolean) {
        if (!programmatic && newIndex == 0) {
            // notify parent when the page flip view returns to the first page
            onFlipOpenStateChanged?.invoke(false)
        }
        // Pages past the first hand the pager to the activity as the active flip view; page 0
        // clears it unless page flip on the first page is enabled.
        if (newIndex > 0 || enabledpadPageFlipOnFirstPage) {
            // A stacked feed view is not a SectionPageController, so here the active flip view
            // becomes null.
            val controller: SectionPageController? = feedView as? SectionPageController
            activity.setActiveFlipView(controller?.pager)
        } else {
            activity.setActiveFlipView(null)
        }
    }

    /**
     * Builds the feed view for newSection only when it differs from currentSection; reselecting
     * the current section instead scrolls back to the top.
     */
    private fun loadSection(newSection: Section, programmatic: Boolean, keepNonFlipState: Boolean, forceNglView: Boolean, bundle: Bundle?, validSubsections: List<ValidSectionLink>? = null) {
        if (currentSection != newSection) {
            currentSection = newSection
            // The old view is removed, its refresh cleared and destroyed before the new one is
            // built, so two feeds never share the container.
            sectionContainer.removeAllViews()
            feedView?.setRefreshing2(false, false)
            feedView?.onDestroy()
            val view: View
            val newFeedView: SectionView
            if (forceNglView) {
                // On a programmatic switch with the bar shown, detach from the old feed and slide
                // the bar fully back over 200 ms, so the new feed starts with the bar visible.
                if (programmatic && subsectionsBar.isSubsectionBarVisible) {
                    (feedView as? StackedSectionView)?.removeScrollListener(scrollListener)
                    translationOffset = 0f
                    subsectionsBar.animate().translationY(0f).setDuration(200).start()
                }

                // Subsection switches are tagged "subtab" as their nav source, and the bar height
                // is passed as top space. A pick from inside this view reloads in stacked mode.
                val stackedView = StackedSectionView(activity, model, newSection, if (keepNonFlipState) "subtab" else navFrom, launchedFromOtherApp,
                        isInHomeCarousel, subsectionsBar.height, { subsection ->
                    // we just selected a subsection
                    model.sectionTitles.remove(newSection)
                    loadSection(FlipboardManager.instance.user.getSectionByLink(subsection), true, true, true, null, validSubsections)
                }, if (programmatic) section else null, validSubsections, parcelState, navFromSection,
                        navFromItem, false, navFromFilter)
                stackedView.onCreate(null)
                // Attached only while the bar is visible, so scrolling this feed slides the bar
                // away and back.
                if (programmatic && subsectionsBar.isSubsectionBarVisible) {
                    stackedView.addScrollListener(scrollListener)
                }
                view = stackedView.rootView
                newFeedView = stackedView
            } else {
                // Detaches this object's listeners from the outgoing pager before the new one is
                // made.
                val controller: SectionPageController? = feedView as? SectionPageController
                controller?.pager?.removeFlipProgressListener(this::onFlipProgressChanged)
                controller?.pager?.removePageSelectedListener(this::onPageSelected)
                // Subsection picks made inside the pager reload with forceNglView false, so the
                // screen stays in pager mode.
                val pageController = SectionPageController(if (keepNonFlipState) "subtab" else navFrom, if (programmatic) section else null, navFromSection, navFromItem,
                        navFromFilter, true, newSection, validSubsections, parcelState, { selectedSubsection ->
                    loadSection(FlipboardManager.instance.user.getSectionByLink(selectedSubsection), true, true, false, null, validSubsections)
                }, !isInHomeCarousel && !FlipboardManager.instance.user.isReadOnly(), FlipboardManager.instance.isTablet && !newSection.isSingleItem, launchedFromOtherApp, isInHomeCarousel || programmatic, isInHomeCarousel, openSocialCard, false, activity)
                pageController.pager.addFlipProgressListener(this::onFlipProgressChanged)
                pageController.pager.addPageSelectedListener(this::onPageSelected)
                pageController.pager.setBlockParentTouchesAfterFirstPage(true)
                pageController.onCreate(bundle)

                // Needed because onPageSelected registers the pager only for pages past 0 unless
                // this flag is set.
                if (enabledpadPageFlipOnFirstPage) {
                    // add flip view regardless of position
                    activity.setActiveFlipView(pageController.pager)
                }
                val container = RefreshLayout(activity)
                // The spinner travels from topOffset down by the pull height. With topOffset 100
                // and a 64 px height it moves from 100 to 164.
                container.setProgressViewOffset(false, topOffset, activity.resources.getDimensionPixelOffset(R.dimen.pull_to_refresh_view_height) + topOffset)
                container.setColorSchemeResources(R.color.brand_red)
                container.setOnRefreshListener {
                    onPullRefresh(newSection, container)
                }
                container.addView(pageController.contentView)

                // Load-more events are skipped; Started turns the pull spinner on, and Completed
                // or Error turns it off.
                newSection.itemEventBus.events()
                        .bindTo(container)
                        .filter { sectionItemEvent -> !sectionItemEvent.isLoadMore }
                        .observeOnMain()
                        .doOnNext { sectionItemEvent ->
                            if (sectionItemEvent is Section.SectionItemEvent.Started) {
                                container.setRefreshing(true)
                            } else if (sectionItemEvent is Section.SectionItemEvent.Completed
                                    || sectionItemEvent is Section.SectionItemEvent.Error) {
                                container.setRefreshing(false)
                            }
                        }.subscribe(DefaultObserver())
                newFeedView = pageController
                view = container
            }
            // Both view kinds get this: an error shows a short snackbar and logs its exception
            // when one is attached.
            newSection.itemEventBus.events()
                    .bindTo(view)
                    .filter { sectionItemEvent -> sectionItemEvent is Section.SectionItemEvent.Error }
                    .map { sectionItemEvent -> sectionItemEvent as Section.SectionItemEvent.Error }
                    .doOnNext { error: Section.SectionItemEvent.Error ->
                        CacheManager.showSnackbar(view, activity, R.string.error_content, Snackbar.LENGTH_SHORT)
                        val t = error.exception
                        if (t != null) {
                            logNonFatal(t, "Error occurred during feed processing")
                        }
                    }
                    .subscribe(DefaultObserver())

            // Fills the container, then replays the last refresh request onto the new feed view.
            sectionContainer.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            newFeedView.setRefreshing2(refreshRequested, false)
            feedView = newFeedView
        } else if (!isAtTop) {
            returnToTopOfFeed()
        }
    }

    /**
     * Logs a reload usage event marked pull_down, then asks FeedUpdater to update the section.
     */
    private fun onPullRefresh(newSection: Section, container: RefreshLayout) {
        val event = UsageTracker.create(UsageEvent.EventCategory.section, UsageEvent.EventAction.reload, newSection)
        event.set(UsageEvent.CommonEventData.target_id, UsageEvent.TargetId.pull_down)
        event.submit()
        // When updateFeed returns false, the spinner is cleared here rather than waiting for a
        // Completed or Error event.
        if (!FeedUpdater.updateFeed(newSection, false, newSection.isSpecialFeed)) {
            container.setRefreshing(false)
        }
    }

    /**
     * Hides the bar and shows the section itself. Only special feeds get the stacked view; other
     * sections get the pager.
     */
    private fun loadDefaultSection(bundle: Bundle?) {
        subsectionsBar.setSubsectionBarVisible(false)
        loadSection(section, programmatic = false, keepNonFlipState = false, forceNglView = section.isSpecialFeed, bundle, null)
    }

    /** The subsections bar's saved scroll state, kept by this screen across rebinds. */
    class ParcelState : viewstate.ViewStateHolder.ParcelState()

    init {
        /**
         * The underline is hidden in the home carousel.
         */
        subsectionsBar.setShowUnderline(!isInHomeCarousel)
        scrollListener = object : RecyclerView.OnScrollListener()  {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Moves the bar against the scroll. With height 120 and offset 0, dy 50 gives -50,
                // then dy 100 gives -150, clamped to -120, and dy -30 gives -90.
                translationOffset = (translationOffset - dy).coerceIn(-subsectionsBar.height.toFloat(), 0f)
                subsectionsBar.translationY = translationOffset
            }
        }
        if (isInHomeCarousel) {
            // In the carousel the bar sits below the tablet title area.
            val layoutParams = subsectionsBar.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.topMargin = activity.resources.getDimensionPixelSize(R.dimen.tablet_title_height)
            subsectionsBar.layoutParams = layoutParams
        }
        loadingView.indeterminateDrawable.setColorFilter(getColorCompat(activity, R.color.brand_red), PorterDuff.Mode.SRC_IN)
    }

    /**
     * Read once when this object is built.
     */
    private val isNglEnabled = NglConfig.isNglEnabled

    override val savedState: Bundle?
        get() = feedView?.savedState

    override val isAtTop: Boolean
        get() = feedView?.isAtTop ?: true

    override val isEnabled: Boolean
        get() = isNglEnabled

    // Before any feed is shown, the page stands for the section it was made for.
    override val originalSection: Section
        get() = currentSection ?: section

    override fun scrollToPosition(feedItemIndex: Int) {
        feedView?.scrollToPosition(feedItemIndex)
    }

    override fun returnToTopOfFeed(animate: Boolean) {
        feedView?.returnToTopOfFeed(animate)
    }

    override fun getFeedItems(): List<FeedItem?>? {
        return feedView?.getFeedItems()
    }

    override fun setRefreshing2(refreshing: Boolean, programmatic: Boolean) {
        // Stored even with no feed view, so loadSection can apply it later.
        this.refreshRequested = refreshing
        feedView?.setRefreshing2(refreshing, programmatic)
    }

    override fun setNavFromBackground() {
        feedView?.setNavFromBackground()
    }

    /**
     * Removes the spinner from the hierarchy, not only hiding it.
     */
    private fun hideLoading() {
        loadingView.visibility = View.GONE
        contentView.removeView(loadingView)
    }

    /**
     * Results of the feed update arrive on this subject and pick what to load first.
     */
    override fun onCreate(bundle: Bundle?) {
        val updateFeedSubject = io.reactivex.subjects.PublishSubject.create<List<Section>>().toSerialized()
        updateFeedSubject.bindTo(activity)
                .observeOnMain()
                .doOnNext { updateFeedSections ->
                    val updateFeedSection = updateFeedSections.getOrNull(0)
                    // Takes the first group of the first updated section whose render hints
                    // include "tabs", and keeps only items that convert to a ValidSectionLink.
                    val sectionLinks = updateFeedSection?.sidebarGroups2?.firstOrNull { sidebarGroup -> sidebarGroup.renderHints.any { hint -> hint.type == "tabs" } }?.items?.mapNotNull {
                        item -> item.toValidSectionLink()
                    }
                    if (sectionLinks.isNullOrEmpty()) {
                        loadDefaultSection(bundle)
                    } else {
                        val initialSelectedSubsection = sectionLinks[0]
                        // Stacked mode applies when it is forced by config or enabled here;
                        // otherwise the first subsection opens in the pager.
                        if (ConfigSettingStore.getSetting().forceNglForTopicSpaces || isEnabled) {
                            if (isInHomeCarousel) {
                                // Carousel: the visible bar drives switching, and each pick
                                // reloads in stacked mode.
                                subsectionsBar.bindSubsections(sectionLinks, initialSelectedSubsection.remoteId, parcelState) { selectedSubsection ->
                                    loadSection(FlipboardManager.instance.user.getSectionByLink(selectedSubsection), true, true, true, null, null)
                                }
                                // Waits for layout so subsectionsBar.height is measured when it is
                                // passed as the feed's top space.
                                subsectionsBar.doOnLayout {
                                    loadSection(FlipboardManager.instance.user.getSectionByLink(initialSelectedSubsection), true, false, true, null, null)
                                }
                            } else {
                                // Outside the carousel the bar stays hidden, and the links go to
                                // the feed view as its own subsections.
                                subsectionsBar.setSubsectionBarVisible(false)
                                loadSection(FlipboardManager.instance.user.getSectionByLink(initialSelectedSubsection), true, false, true, null, sectionLinks)
                            }
                        } else {
                            subsectionsBar.setSubsectionBarVisible(false)
                            loadSection(FlipboardManager.instance.user.getSectionByLink(initialSelectedSubsection), true, false, false, null, sectionLinks)
                        }
                    }
                }
                .doFinally { hideLoading() }
                .subscribe(DefaultObserver())
        // Only a fresh start requests an update; a restore hides the spinner and opens the default
        // section with the saved bundle.
        val success = if (bundle == null) {
            FeedUpdater.updateFeeds(listOf(section), false, section.isSpecialFeed, 0, null, null, null, updateFeedSubject, activity)
        } else {
            loadingView.visibility = View.GONE
            false
        }
        // Also used when updateFeeds returns false on a fresh start.
        if (!success) {
            loadDefaultSection(bundle)
        }
    }

    override fun onDestroy() {
        feedView?.onDestroy()
    }
}
