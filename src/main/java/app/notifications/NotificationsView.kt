/*
 * Shows notifications from one of three user sections (all, social or content), chosen by two
 * filter toggles. applyFilter picks the section and passes it to setSection, which moves the
 * single subscription to that section's item event bus and calls refresh. FeedIdle, FeedEnd and
 * Error events then drive bindSection. bindSection drops hidden and text-less items, appends a
 * load-more or network-error row, and pushes the rows to the adapter. currentSection and
 * sectionSubscription hold the state that these paths share. onNavigate runs the first
 * applyFilter, so nothing is listed before it.
 */
package app.notifications

import android.view.View
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import flipboard.activities.FlipboardActivity
import flipboard.gui.CarouselPage
import flipboard.gui.PaginationListener
import flipboard.model.FeedItem
import flipboard.preference.FLPreferenceActivity
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardSettings
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import app.ads2.ActivityContextHelper
import observables.ObservableExt
import push.PushNotificationHelper
import res.R
import app.events.DefaultObserver
import io.reactivex.disposables.Disposable

/**
 * A [CarouselPage] powering the 3 tabs of Notifications.
 */
class NotificationsView(private val activity: FlipboardActivity) : CarouselPage {
    private val container = FrameLayout(activity)
    /**
     * The three sections are read once when the page is built. trackEnter and trackTap compare
     * currentSection against these references with equality to pick the usage type.
     */
    private val allSection = FlipboardManager.instance.user.allNotificationsSection
    private val socialSection = FlipboardManager.instance.user.socialNotificationsSection
    private val contentSection = FlipboardManager.instance.user.contentNotificationsSection

    private val layoutManager = LinearLayoutManager(activity)
    private val adapter = NotificationListAdapter(activity)
    /**
     * Paging does nothing while currentSection is null or still empty, so a section is only paged
     * after a refresh has filled it.
     */
    private val paginationListener = PaginationListener(layoutManager) {
        currentSection?.let { currentSection ->
            if (currentSection.hasItems()) {
                FeedUpdater.loadSection(currentSection, false)
            }
        }
    }

    override val view: View
        get() = container

    val section: Section?
        get() = currentSection

    /**
     * Stays null until the first applyFilter, and only setSection assigns it.
     */
    private var currentSection: Section? = null

    /* View contents */
    private val swipeRefresh: SwipeRefreshLayout
    private val recyclerView: RecyclerView
    private val clearFilter: View
    private val socialFilter: CompoundButton
    private val contentFilter: CompoundButton
    private val emptyText: TextView
    private val emptySubtext: TextView

    init {
        // The layout is inflated without being attached, then added to container as the last step
        // of init.
        val contentView = activity.layoutInflater.inflate(R.layout.notifications_view, container, false)
        swipeRefresh = contentView.findViewById(R.id.swipe_container)
        recyclerView = contentView.findViewById(R.id.notifications_list)
        clearFilter = contentView.findViewById(R.id.notifications_filter_clear)
        socialFilter = contentView.findViewById(R.id.notifications_filter_social)
        contentFilter = contentView.findViewById(R.id.notifications_filter_content)
        emptyText = contentView.findViewById(R.id.notifications_empty_text)
        emptySubtext = contentView.findViewById(R.id.notifications_empty_subtext)

        swipeRefresh.isEnabled = true
        swipeRefresh.setOnRefreshListener { refresh() }
        swipeRefresh.setColorSchemeResources(R.color.brand_red)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
        // The observer keeps the empty view in step with the adapter's row count after every
        // change.
        contentView.findViewById<View>(R.id.empty_view).let {
            adapter.registerAdapterDataObserver(ScrollObserver(it, this))
        }
        recyclerView.addOnScrollListener(paginationListener)
        contentView.findViewById<View>(R.id.empty_view_push_settings).setOnClickListener {
            onPushSettingsClick(
                it
            )
        }
        contentView.findViewById<View>(R.id.error_view_retry).setOnClickListener { onRetryClick(it) }
        clearFilter.setOnClickListener { onClearFilterClick(it) }
        socialFilter.setOnClickListener { onSocialFilterClick(it) }
        contentFilter.setOnClickListener { onContentFilterClick(it) }

        container.addView(contentView)
    }

    /* Show/hide empty view as content changes. */
    private class ScrollObserver(private val emptyView: View, private val owner: NotificationsView) :
        RecyclerView.AdapterDataObserver() {

        override fun onChanged() {
            super.onChanged()
            updateEmptyView()
        }

        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            super.onItemRangeInserted(positionStart, itemCount)
            updateEmptyView()
        }

        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
            super.onItemRangeRemoved(positionStart, itemCount)
            updateEmptyView()
        }

        /**
         * The empty view shows only at zero rows. When offline with no items, bindSection adds a
         * network-error row, so the count is 1 and the empty view stays hidden. A queued refresh
         * clears the adapter, which briefly shows it.
         */
        fun updateEmptyView() {
            emptyView.visibility = if (owner.adapter.itemCount == 0) View.VISIBLE else View.GONE
        }
    }

    // Whether the push prompt should be shown when the screen is tracked.
    private var pendingTrack = false

    private fun trackScreen() {
        if (pendingTrack) {
            PushNotificationHelper.showPrompt(activity)
        }
    }

    /////////////////////////////////
    ///////// Web Service ///////////
    /////////////////////////////////

    private fun refresh() {
        // The local copy lets the mutable field be smart-cast to non-null.
        val currentSection = currentSection
        if (currentSection != null) {
            val isRefreshQueued = FeedUpdater.refreshSection(
                currentSection,
                false,
                false,
                FlipboardSettings.getInstance().notificationFetchLimitOverride
            )
            // Only a queued refresh clears the rows, resets paging, shows the spinner and scrolls
            // up. Otherwise the existing state is kept.
            if (isRefreshQueued) {
                adapter.updateItems(currentSection, emptyList())
                paginationListener.reset()
                setRefreshing(true)
                scrollToTop()
            }
            // Runs whether or not a refresh was queued, and shows whatever items the section holds
            // right now. Passing false means the push prompt is not shown.
            bindSection(currentSection, false)
        }
    }

    private fun bindSection(section: Section, s: Boolean) {
        val items = section.items

        // Hide notifications that the user asked to hide when listing notifications
        val visibleItems = items.filterNot {
            FlipboardManager.instance.user.shouldHideItem(
                it,
                true
            )
        }.filter { it.text != null && it.text.isNotEmpty() } // Hide notifications with no text
        var itemsAndHeaders = visibleItems.map { NotificationItem.forItem(it) }

        // With no rows and no connection, a single network-error row replaces the list. With no
        // rows while connected, the list stays empty so the empty view appears. Read-only sections
        // never get a load-more row.
        if (itemsAndHeaders.isEmpty() && !FlipboardManager.instance.networkManager.isConnected()) {
            itemsAndHeaders = listOf(NotificationItem.networkError())
        } else if (!section.isReadOnlyFlag && itemsAndHeaders.isNotEmpty() && FlipboardManager.instance.networkManager.isConnected()) {
            // Add a "load more" option at the end.
            itemsAndHeaders = itemsAndHeaders + NotificationItem.loadMore()
        }
        adapter.updateItems(section, itemsAndHeaders)
        // pendingTrack keeps the last value passed in, so a later onNavigate can show the prompt
        // again.
        pendingTrack = s
        trackScreen()
    }

    /////////////////////////////////
    /// View Lifecycle and Events ///
    /////////////////////////////////

    private fun onPushSettingsClick(view: View) {
        FLPreferenceActivity.launch(
            activity,
            FLPreferenceActivity.PreferencePage.PushNotifications
        )
    }

    private fun onRetryClick(view: View) {
        refresh()
    }

    private fun onClearFilterClick(view: View) {
        // Unchecking both makes applyFilter fall through to the all-notifications branch.
        socialFilter.isChecked = false
        contentFilter.isChecked = false
        trackTap(view, applyFilter())
    }

    private fun onSocialFilterClick(view: View) {
        // By the time this runs, the click has already toggled the button, so applyFilter reads
        // the new checked state.
        trackTap(view, applyFilter())
    }

    private fun onContentFilterClick(view: View) {
        trackTap(view, applyFilter())
    }

    /**
     * Social takes precedence when both toggles are checked. The result is false when the chosen
     * section is already current, and that result is reported as the tap's success.
     */
    private fun applyFilter(): Boolean {
        val filterSection: Section?
        when {
            socialFilter.isChecked -> {
                clearFilter.visibility = View.VISIBLE
                emptyText.setText(R.string.social_notfications)
                emptySubtext.setText(R.string.segmented_tip)
                filterSection = socialSection
            }
            contentFilter.isChecked -> {
                clearFilter.visibility = View.VISIBLE
                emptyText.setText(R.string.content_notfications)
                emptySubtext.setText(R.string.segmented_tip_content)
                filterSection = contentSection
            }
            else -> {
                clearFilter.visibility = View.GONE
                emptyText.setText(R.string.all_notfications)
                emptySubtext.setText(R.string.segmented_tip)
                filterSection = allSection
            }
        }
        return setSection(filterSection)
    }


    /////////////////////////////////
    //////////// Usage //////////////
    /////////////////////////////////

    private fun trackEnter() {
        val section = currentSection
        // Any section other than social or content, including null, is recorded as recent.
        val enter = when (section) {
            socialSection -> UsageEvent.EventDataType.notification_social
            contentSection -> UsageEvent.EventDataType.notification_content
            else -> UsageEvent.EventDataType.notification_recent
        }
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.type, enter)
            .submit()
    }

    private fun trackTap(view: View, success: Boolean) {
        val tapped: UsageEvent.EventDataType?
        tapped = when (view) {
            clearFilter -> UsageEvent.EventDataType.notification_clear
            socialFilter -> UsageEvent.EventDataType.notification_social
            contentFilter -> UsageEvent.EventDataType.notification_content
            else -> null
        }

        // This local shadows the field and holds a usage type, not a section. It runs after
        // applyFilter, so it describes the section just switched to.
        val currentSection = when (currentSection) {
            socialSection -> UsageEvent.EventDataType.notification_social
            contentSection -> UsageEvent.EventDataType.notification_content
            else -> UsageEvent.EventDataType.notification_recent
        }

        UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.type, tapped)
            .set(UsageEvent.CommonEventData.target_id, currentSection)
            .set(UsageEvent.CommonEventData.success, success)
            .submit()
    }

    /////////////////////////////////
    ///////////// Util //////////////
    /////////////////////////////////

    /**
     * Update the adapter with different content, according to the user's choice of which tab to show.
     */
    private fun setSection(s: Section?): Boolean {
        // Choosing the section that is already current returns early, with no resubscribe, refresh
        // or enter event. A switch from null to null still goes through.
        if (currentSection != null && currentSection == s) {
            return false
        }

        currentSection = s
        // The old subscription is disposed first so that events from the previous section cannot
        // rebind the adapter with the wrong items.
        sectionSubscription?.dispose()
        sectionSubscription = null
        if (s != null) {
            // Events are bound to container through ActivityContextHelper, then narrowed by
            // SectionEventFilter to the three kinds handled below.
            val sectionFeedEmissions = ActivityContextHelper
                .bindToContext(s.itemEventBus.asObservable(), container)
                .filter(SectionEventFilter)
            sectionSubscription = ObservableExt.ignoreErrors(sectionFeedEmissions)
                .doOnNext { emission: Section.SectionItemEvent ->
                    if (emission is Section.SectionItemEvent.FeedIdle) {
                        // Only a full reload shows the spinner; idling for a load-more does not.
                        if (!emission.loadMore) {
                            setRefreshing(true)
                        }
                    } else if (emission is Section.SectionItemEvent.FeedEnd) {
                        val sectionItems = s.items
                        val s1 = !sectionItems.isEmpty()
                        // When the load ended with items, the manager receives them, the newest
                        // read index is reset to 0, and bindSection gets true, which allows the
                        // push prompt.
                        if (s1) {
                            FlipboardManager.instance.updateSectionItems(s, sectionItems)
                            FlipboardManager.instance.user.setNewestReadIndex(0)
                        }
                        bindSection(s, s1)
                        setRefreshing(false)
                    } else {
                        // After the filter, only Error reaches this branch. It shows whatever
                        // items the section already holds.
                        bindSection(s, false)
                        setRefreshing(false)
                    }
                }
                .subscribeWith(DefaultObserver<Section.SectionItemEvent>())
            // The refresh starts after subscribing, so the events it produces are caught.
            refresh()
        } else {
            // With no section, the list is cleared under a null section.
            adapter.updateItems(s, emptyList())
        }
        // Every real switch records an enter event for the new section.
        trackEnter()
        return true
    }

    private object SectionEventFilter : (Section.SectionItemEvent) -> Boolean {
        override fun invoke(input: Section.SectionItemEvent) =
            input is Section.SectionItemEvent.FeedIdle ||
                    input is Section.SectionItemEvent.FeedEnd ||
                    input is Section.SectionItemEvent.Error
    }

    private var sectionSubscription: Disposable? = null

    fun setRefreshing(refreshing: Boolean) {
        swipeRefresh.isRefreshing = refreshing
    }

    /**
     * trackScreen runs first, using pendingTrack from the last bind. If the page already has a
     * section, trackEnter records it here, because setSection skips tracking when the section does
     * not change. When applyFilter does switch, a second enter event follows for the new section.
     */
    override fun onNavigate(curItem: String?, navFrom: String?) {
        trackScreen()

        // If we see a push notification arrive, bias towards social notifications
        if (navFrom == "push_notification") {
            socialFilter.isChecked = true
            contentFilter.isChecked = false
        }
        if (currentSection != null) {
            trackEnter()
        }
        applyFilter()
    }

    private val items: List<NotificationItem>
        get() = adapter.getItems()

    override fun updateLatestDate() {
        currentSection?.let { section ->
            val firstItem = section.items?.firstOrNull()
            // Only the section's first item is used. Nothing happens when there is no section, no
            // items or no date.
            firstItem?.dateCreated?.run { adapter.setNewestReadTimestampIfNewer(this) }
        }
    }

    val feedItems: List<FeedItem?> // TODO: don't return possibly null elements.
        get() {
            val first = layoutManager.findFirstVisibleItemPosition()
            val last = layoutManager.findLastVisibleItemPosition()
            if (first == RecyclerView.NO_POSITION || last == RecyclerView.NO_POSITION) {
                return emptyList()
            }
            // Visible positions are inclusive, so first 2 and last 4 give subList(2, 5), which
            // holds three entries. Load-more and error rows contribute null.
            val result: List<FeedItem?> =
                items.map { it.notificationItem }.subList(
                    first,
                    last + 1
                ).toList()
            return result
        }

    fun disposeSubscription() {
        // The field keeps the disposed reference, and only the next setSection replaces it.
        sectionSubscription?.dispose()
    }

    fun scrollToTop() {
        recyclerView.smoothScrollToPosition(0)
    }
}
