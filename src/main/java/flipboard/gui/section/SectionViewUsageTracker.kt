/*
 * Times one visit to a section feed and reports it as usage events. start opens a visit, sends an
 * "enter" event and starts a monotonic clock. pause adds the running interval to timeSpent. stop
 * adds the last interval and sends the "exit" event with the time, the item count and the ad
 * views. update and restart both go through start, so calling them again for the same section only
 * resumes the clock and never opens a second visit. Pagebox and viewed-item events carry the
 * navFrom of the visit that is open. The companion's bus passes time-spent reports on to whoever
 * subscribes.
 */
package flipboard.gui.section

import android.os.SystemClock
import app.events.MessageBus
import app.feed.actionbar.FeedListItem
import app.feed.actionbar.countContentItems
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.Observable

/**
 * Measures how long a section's feed is on screen and reports it: [start] opens a visit,
 * [pause]/[restart] suspend and resume the clock, [stop] closes the visit and sends the section
 * "exit" usage event with the time spent. Time spent in screens opened from the section (posted
 * with [track]) is added through [eventBus] by the presenter that owns the tracker.
 */
class SectionViewUsageTracker(
    private val isSectionView: Boolean,
    private val isInHomeCarousel: Boolean,
    private val parentSection: Section? = null,
    private val navFromSection: Section? = null,
    private val navFromItem: FeedItem? = null,
    private val navFromFilter: UsageEvent.Filter? = null
) {
    /** Milliseconds spent in the section during the current visit, clock runs excluded. */
    var timeSpent: Long = 0L

    /** True between [start] and [stop], also while paused. */
    var isTracking: Boolean = false
        private set

    /**
     * The elapsedRealtime value at which the clock last started, or -1 while it is stopped;
     * elapsedRealtime is monotonic, so changes to the wall clock don't skew the time.
     */
    private var runningSince: Long = -1L
    private var section: Section? = null
    private var navFrom: String? = null
    /**
     * Keys of the form "itemId:pageboxType:index" already reported in this visit; start clears it,
     * so each new visit reports its pageboxes again.
     */
    private val shownPageboxes: MutableSet<String> = HashSet()

    /** How many content items the feed held at the last [update] of this visit. */
    private var itemCount = 0

    /** How many ads scrolled into view during this visit. */
    private var adsScrolledIn = 0

    /**
     * The feed of [section] (entered from [navFrom]) now holds [items]: the visit reports how
     * many content items the user could read. Starts the visit when none is open.
     */
    fun update(items: List<FeedListItem>, section: Section, navFrom: String?) {
        // The comparison is by identity (!==), so another Section instance with the same remote id
        // still closes this visit and opens a new one.
        if (!isTracking || this.section !== section) {
            start(section, navFrom)
        }
        // This overwrites the count on every update, so the exit event reports the size of the
        // latest feed, not the largest one.
        itemCount = countContentItems(items)
    }

    /** An ad scrolled into view during this visit. */
    fun onAdScrolledIn() {
        adsScrolledIn++
    }

    /** True while the clock runs (started or restarted, not paused or stopped). */
    fun isRunning(): Boolean = runningSince >= 0L

    /**
     * Opens a visit of [section] reached from [navFrom]. While a visit of the same section is
     * open, only its clock resumes; a visit of another section is closed first.
     */
    fun start(section: Section, navFrom: String?) {
        // A second start for the open visit keeps its navFrom, counters and pageboxes; only a
        // stopped clock is restarted.
        if (isTracking && this.section === section) {
            // Keeps runningSince while the clock runs, so no interval is lost: started at 1000 and
            // started again at 4000 without a pause, a pause at 6000 adds 5000.
            if (runningSince < 0L) runningSince = SystemClock.elapsedRealtime()
            return
        }
        // Closes the old visit first, so its exit event carries its own section, time and counters
        // before they are reset below.
        if (isTracking) stop()
        this.section = section
        this.navFrom = navFrom
        timeSpent = 0L
        itemCount = 0
        adsScrolledIn = 0
        shownPageboxes.clear()
        isTracking = true
        runningSince = SystemClock.elapsedRealtime()
        // fillSectionData reads the navFrom field, so it must be assigned above before this enter
        // event is built.
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.section).apply {
            fillSectionData(this, section)
        }.submit()
    }

    /** Stops the clock and keeps the time counted so far. */
    fun pause() {
        // The guard makes a second pause a no-op. Example: running since 10000, paused at 13500,
        // so timeSpent grows by 3500.
        if (runningSince >= 0L) {
            timeSpent += SystemClock.elapsedRealtime() - runningSince
            runningSince = -1L
        }
    }

    /** Resumes the clock of an open visit of [section], or opens a new visit. */
    fun restart(section: Section, navFrom: String?) {
        start(section, navFrom)
    }

    /** Closes the visit and reports its time spent; does nothing when no visit is open. */
    fun stop() {
        // The guard makes stop idempotent, so a repeated stop sends no second exit event.
        if (!isTracking) return
        // Pausing first adds the interval still running to timeSpent before it is reported.
        pause()
        isTracking = false
        val visited = section ?: return
        UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.section).apply {
            fillSectionData(this, visited)
            set(UsageEvent.CommonEventData.time_spent, timeSpent)
            // A count of zero leaves the field out of the event rather than sending 0.
            if (itemCount > 0) set(UsageEvent.CommonEventData.number_items, itemCount)
            if (adsScrolledIn > 0) set(UsageEvent.CommonEventData.view_count, adsScrolledIn)
        }.submit()
    }

    /**
     * Reports that a pagebox of [pageboxType] (content [type]) placed at [index] was shown in
     * [section] for [item]; each pagebox is reported once per visit.
     */
    fun trackPageboxShown(section: Section, item: FeedItem, pageboxType: String, type: String, index: Int) {
        val key = "${item.id}:$pageboxType:$index"
        // add returns false for a key already present, so a pagebox seen again in the same visit
        // sends nothing.
        if (!shownPageboxes.add(key)) return
        UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.section).apply {
            set(UsageEvent.CommonEventData.section_id, section.remoteId)
            set(UsageEvent.CommonEventData.item_id, item.id)
            set(UsageEvent.CommonEventData.display_style, pageboxType)
            set(UsageEvent.CommonEventData.type, type)
            set(UsageEvent.CommonEventData.page_num, index)
            set(UsageEvent.CommonEventData.nav_from, navFrom)
        }.submit()
    }

    /**
     * Reports that [items] of the group [parentGroup] (a storyboard...) were seen in [section],
     * as the group's [type] of display.
     */
    fun trackViewedItems(items: List<FeedItem>, parentGroup: FeedItem, section: Section, type: String) {
        // An empty list sends no event.
        if (items.isEmpty()) return
        UsageEvent.create(UsageEvent.EventAction.viewed, UsageEvent.EventCategory.item).apply {
            set(UsageEvent.CommonEventData.section_id, section.remoteId)
            set(UsageEvent.CommonEventData.item_id, parentGroup.id)
            set(UsageEvent.CommonEventData.target_id, items.mapNotNull { it.id }.joinToString(","))
            set(UsageEvent.CommonEventData.number_items, items.size)
            set(UsageEvent.CommonEventData.display_style, type)
            set(UsageEvent.CommonEventData.nav_from, navFrom)
        }.submit()
    }

    private fun fillSectionData(event: UsageEvent, section: Section) {
        event[UsageEvent.CommonEventData.section_id] = section.remoteId
        event[UsageEvent.CommonEventData.type] = section.feedType
        event[UsageEvent.CommonEventData.nav_from] = navFrom
        // parentSection takes precedence over navFromSection as the referring section.
        if (parentSection != null) {
            event[UsageEvent.CommonEventData.referring_section_id] = parentSection.remoteId
        } else if (navFromSection != null) {
            event[UsageEvent.CommonEventData.referring_section_id] = navFromSection.remoteId
        }
        if (navFromItem != null) event[UsageEvent.CommonEventData.item_id] = navFromItem.id
        if (navFromFilter != null) event[UsageEvent.CommonEventData.filter] = navFromFilter
        // home_carousel wins over section_item; a section view outside the carousel gets no source
        // at all.
        if (isInHomeCarousel) event[UsageEvent.CommonEventData.source] = "home_carousel"
        else if (!isSectionView) event[UsageEvent.CommonEventData.source] = "section_item"
    }

    /** Time spent in a screen opened from the section with [sectionId]. */
    class TimeSpent(val sectionId: String, val timeSpent: Long)

    companion object {
        /**
         * A single bus is shared by every tracker in the process, so subscribers get all reports
         * and have to match sectionId themselves.
         */
        private val timeSpentBus = MessageBus<TimeSpent>()

        /** The time-spent reports posted with [track]. */
        @JvmStatic
        fun eventBus(): Observable<TimeSpent> = timeSpentBus.getObservable()

        /** Adds the time of [timeSpent] to the visit of its section. */
        @JvmStatic
        fun track(timeSpent: SectionTimeSpent) {
            track(timeSpent.sectionId, timeSpent.timeSpent)
        }

        /** Adds [timeSpent] milliseconds to the visit of the section with [sectionId]. */
        @JvmStatic
        fun track(sectionId: String, timeSpent: Long) {
            // Posting only publishes the report; it adds no time to any tracker by itself.
            timeSpentBus.post(TimeSpent(sectionId, timeSpent))
        }
    }
}
