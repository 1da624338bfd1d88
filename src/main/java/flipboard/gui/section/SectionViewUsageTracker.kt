package flipboard.gui.section

import android.os.SystemClock
import app.events.MessageBus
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

    private var runningSince: Long = -1L
    private var section: Section? = null
    private var navFrom: String? = null
    private val shownPageboxes: MutableSet<String> = HashSet()

    /** True while the clock runs (started or restarted, not paused or stopped). */
    fun isRunning(): Boolean = runningSince >= 0L

    /**
     * Opens a visit of [section] reached from [navFrom]. While a visit of the same section is
     * open, only its clock resumes; a visit of another section is closed first.
     */
    fun start(section: Section, navFrom: String?) {
        if (isTracking && this.section === section) {
            if (runningSince < 0L) runningSince = SystemClock.elapsedRealtime()
            return
        }
        if (isTracking) stop()
        this.section = section
        this.navFrom = navFrom
        timeSpent = 0L
        shownPageboxes.clear()
        isTracking = true
        runningSince = SystemClock.elapsedRealtime()
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.section).apply {
            fillSectionData(this, section)
        }.submit()
    }

    /** Stops the clock and keeps the time counted so far. */
    fun pause() {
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
        if (!isTracking) return
        pause()
        isTracking = false
        val visited = section ?: return
        UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.section).apply {
            fillSectionData(this, visited)
            set(UsageEvent.CommonEventData.time_spent, timeSpent)
        }.submit()
    }

    /**
     * Reports that a pagebox of [pageboxType] (content [type]) placed at [index] was shown in
     * [section] for [item]; each pagebox is reported once per visit.
     */
    fun trackPageboxShown(section: Section, item: FeedItem, pageboxType: String, type: String, index: Int) {
        val key = "${item.id}:$pageboxType:$index"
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

    private fun fillSectionData(event: UsageEvent, section: Section) {
        event[UsageEvent.CommonEventData.section_id] = section.remoteId
        event[UsageEvent.CommonEventData.type] = section.feedType
        event[UsageEvent.CommonEventData.nav_from] = navFrom
        if (parentSection != null) {
            event[UsageEvent.CommonEventData.referring_section_id] = parentSection.remoteId
        } else if (navFromSection != null) {
            event[UsageEvent.CommonEventData.referring_section_id] = navFromSection.remoteId
        }
        if (navFromItem != null) event[UsageEvent.CommonEventData.item_id] = navFromItem.id
        if (navFromFilter != null) event[UsageEvent.CommonEventData.filter] = navFromFilter
        if (isInHomeCarousel) event[UsageEvent.CommonEventData.source] = "home_carousel"
        else if (!isSectionView) event[UsageEvent.CommonEventData.source] = "section_item"
    }

    /** Time spent in a screen opened from the section with [sectionId]. */
    class TimeSpent(val sectionId: String, val timeSpent: Long)

    companion object {
        private val timeSpentBus = MessageBus<TimeSpent>()

        /** The time-spent reports posted with [track]. */
        @JvmStatic
        fun eventBus(): Observable<TimeSpent> = timeSpentBus.getObservable()

        /** Adds [timeSpent] milliseconds to the visit of the section with [sectionId]. */
        @JvmStatic
        fun track(sectionId: String, timeSpent: Long) {
            timeSpentBus.post(TimeSpent(sectionId, timeSpent))
        }
    }
}
