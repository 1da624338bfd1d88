package flipboard.gui.board

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import android.os.Bundle
import android.view.View
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.model.FeedItem
import flipboard.service.Section
import gj.toMainThread
import app.ads2.ActivityContextHelper
import app.ads2.SectionStateStore
import app.ads2.dismissIfShown
import uh.RefreshHelper

/**
 * Keeps one usage tracker per section in model.sectionViews; the refresh and state methods find
 * one only after onCreate has stored it.
 */
abstract class BaseSectionPresenter(protected val section: Section,
                                    protected val model: SectionStateStore,
                                    navFrom: String) : SectionFeedView {
    protected var navFrom: String
        private set
    protected var refreshing = false
        private set
    private var undoSnackbar: Snackbar? = null
    protected val disposables: MutableList<Disposable> = ArrayList()
    override val originalSection: Section = section
    override val savedState: Bundle?
        get() = null

    override val isEnabled: Boolean
        get() = true
    /**
     * Stays -1 until the first layout or downward scroll records a position.
     */
    protected var scrollPosition = -1
        private set

    abstract val rootView: View
    protected abstract val recyclerView: RecyclerView
    protected abstract val layoutManager: LinearLayoutManager

    /** The tracker of this page's visit of the section (time spent, items, ads seen). */
    abstract val usageTracker: SectionViewUsageTracker

    /** What this page listens to while it lives; all of it is disposed in [onDestroy]. */
    protected val subscriptions: CompositeDisposable = CompositeDisposable()

    /** Whether this page is the one the user sees now (activated and not hidden). */
    var isActive: Boolean = false
        private set

    /** Where the ads placed in this page are reported as shown: the screen it was opened from. */
    protected val placementContext: String
        get() = navFrom

    init {
        this.navFrom = navFrom
    }

    override val isAtTop: Boolean
        get() = !recyclerView.canScrollVertically(-1)

    /** The tracker stored for this page's section when it is created: its [usageTracker]. */
    protected open fun createSectionState(): SectionViewUsageTracker = usageTracker

    /** The list came to rest while the feed was refreshing: the visit's numbers are brought up to date. */
    open fun onScrolledIdle() {
        refreshUsageTracker()
    }

    /** Brings the stored tracker of the section up to date with what the page shows. */
    open fun refreshUsageTracker() {
        model.sectionViews[section]?.restart(section, navFrom)
    }

    /** The feed items the page shows now, top to bottom. */
    abstract fun currentFeedItems(): List<FeedItem>

    override fun getFeedItems(): List<FeedItem?>? = currentFeedItems()

    /** The page became the one the user sees: its visit of the section starts (or resumes). */
    open fun onActivated() {
        isActive = true
        model.sectionViews[section]?.start(section, navFrom)
    }

    /**
     * The page was shown ([isVisible]) or hidden, by the user ([isUserAction]) or by the app: the
     * clock of the visit runs only while it is shown.
     */
    open fun onVisibilityChanged(isVisible: Boolean, isUserAction: Boolean) {
        isActive = isVisible
        val tracker = model.sectionViews[section] ?: return
        if (isVisible) {
            tracker.restart(section, if (isUserAction) navFrom else "background")
        } else {
            tracker.pause()
        }
    }

    /** Leaves the section for the home screen ([animate] is kept for the callers' sake; the home screen opens as usual). */
    fun openMenu(animate: Boolean) {
        util.launchHome(rootView.context, navFrom, if (animate) "section_menu_animated" else "section_menu")
    }

    protected open fun refreshSectionState() {
        val sectionState: SectionViewUsageTracker? = model.sectionViews[section]
        // A refresh starting pauses a running tracker and restarts any other one; with no stored
        // tracker nothing happens.
        if (sectionState != null && sectionState.isRunning()) {
            model.sectionViews[section]?.pause()
        } else {
            model.sectionViews[section]?.restart(section, navFrom)
        }
    }

    private fun updateSectionState() {
        // A refresh ending stops the tracker and clears the flag once when it is set; otherwise
        // the tracker starts.
        if (model.sectionFlags[section] == true) {
            val sectionState: SectionViewUsageTracker? = model.sectionViews[section]
            sectionState?.stop()
            model.sectionFlags[section] = false
        } else {
            val sectionState: SectionViewUsageTracker? = model.sectionViews[section]
            sectionState?.start(section, navFrom)
            // Runs after start, so start reports the old navFrom and later starts report the
            // selected section id.
            navFrom = model.selectedSectionId ?: navFrom
        }
    }

    fun addScrollListener(onScrollListener: RecyclerView.OnScrollListener) {
        recyclerView.addOnScrollListener(onScrollListener)
    }

    fun removeScrollListener(onScrollListener: RecyclerView.OnScrollListener) {
        recyclerView.removeOnScrollListener(onScrollListener)
    }

    open fun createUndoSnackbar(view: View, scrollTargetPosition: Int): Snackbar? {
        return SectionFeedView.SectionFeedViewDefaults.showReturnToTopSnackbar(this, view, scrollTargetPosition)
    }

    // Jumps close to the target first so the smooth scroll only covers the last rows.
    private fun scrollWithOffset(targetPosition: Int) {
        val currentPosition = scrollPosition
        // Target 0 from row 40 goes to 10 and then 0; target 25 goes to 15 and then 25; target 5
        // skips the first step.
        if (targetPosition == 0 && currentPosition > 10) {
            recyclerView.scrollToPosition(10)
        } else if (targetPosition > 10) {
            recyclerView.scrollToPosition(targetPosition - 10)
        }
        // Posted so the final call runs after the first one has been handled by the view.
        recyclerView.post { recyclerView.smoothScrollToPosition(targetPosition) }
    }

    override fun scrollToPosition(targetPosition: Int) {
        scrollWithOffset(targetPosition)
    }

    override fun returnToTopOfFeed(showUndo: Boolean) {
        // Read before scrolling so the undo target is the row the user was on.
        val firstRowIndex = layoutManager.findFirstCompletelyVisibleItemPosition()
        // When the lookup gives -1, the last recorded scroll position is used as the row to return
        // to.
        val findFirstRowIndex = if (firstRowIndex == -1) scrollPosition else firstRowIndex
        scrollWithOffset(0)
        // Any earlier snackbar is dismissed and dropped first, so at most one is held.
        undoSnackbar?.dismissIfShown()
        undoSnackbar = null
        if (showUndo) {
            undoSnackbar = createUndoSnackbar(rootView, findFirstRowIndex)
        }
    }

    override fun setRefreshing2(refreshing: Boolean, animate: Boolean) {
        // Acts only on a change, so repeated calls with the same value never pause, restart or
        // stop the tracker twice.
        if (this.refreshing != refreshing) {
            this.refreshing = refreshing
            val rootView = rootView
            RefreshHelper.setRefreshing(rootView, refreshing)
            if (refreshing) {
                refreshSectionState()
            } else {
                updateSectionState()
            }
        }
    }

    override fun setNavFromBackground() {
        navFrom = "background"
    }

    override fun onCreate(bundle: Bundle?) {
        val view: View = recyclerView
        if (ViewCompat.isLaidOut(view) && !view.isLayoutRequested) {
            scrollPosition = layoutManager.findFirstVisibleItemPosition()
        } else {
            // The position is read on the next layout only; the listener removes itself so it runs
            // once.
            view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(view: View, i: Int, i1: Int, i2: Int, i3: Int, i4: Int, i5: Int, i6: Int, i7: Int) {
                    view.removeOnLayoutChangeListener(this)
                    scrollPosition = layoutManager.findFirstVisibleItemPosition()
                }
            })
        }

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, scrollState: Int) {
                if (scrollState == 0 && refreshing) {
                    onScrolledIdle()
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls update the position, so scrolling back up keeps the last
                // value recorded going down.
                if (dy > 0) {
                    scrollPosition = layoutManager.findFirstVisibleItemPosition()
                }
            }
        })

        // Replaces any tracker already stored for this section.
        model.sectionViews[section] = createSectionState()

        disposables.add(ActivityContextHelper.bindToView(SectionViewUsageTracker.eventBus(), recyclerView)
                .filter { timeSpent -> timeSpent.sectionId == section.remoteId }
                .doOnNext { timeSpent ->
                    val sectionState = model.sectionViews[section]
                    // Time from events matching this section's remoteId adds to the stored total;
                    // events with no tracker are dropped.
                    if (sectionState != null) {
                        sectionState.timeSpent = sectionState.timeSpent + timeSpent.timeSpent
                    }
                }
                .subscribe())

        disposables.add(ActivityContextHelper.bindToView(section.feedEvents.asObservable(), rootView)
                .filter { it is Section.FeedEmission.FeedIdle }
                .toMainThread()
                .doOnNext {
                    // Runs on the main thread once the feed is idle, removing any pending undo
                    // offer.
                    undoSnackbar?.dismissIfShown()
                    undoSnackbar = null
                }
                .subscribe()
        )
    }

    override fun onDestroy() {
        undoSnackbar = null
        isActive = false
        subscriptions.dispose()
        // Disposes every subscription that onCreate added.
        for (disposable: Disposable in disposables) {
            disposable.dispose()
        }
    }
}
