/*
 * Builds the view history screen in code and drives its paging. Text typed in the search bar sets
 * searchString, and each adapter.refresh makes the Pager create a new ViewHistoryPagingSource with
 * the current text. The activity calls onCreate once, then setRefreshing2 as the screen is shown
 * and hidden, and onDestroy at the end. The action handler lets rows retry loading, open the
 * clear-history dialog and show item menus; after a clear, the list refreshes.
 */
package app.feed.holder

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.paging.LoadState
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.liveData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.ads2.SectionActionHandler
import flipboard.activities.FlipboardActivity
import flipboard.gui.section.FeedItemActions
import flipboard.history.ViewHistoryDatabase
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * The view history screen of [activity]: a search bar (title, search and clear-history buttons)
 * over the list of viewed items, newest first, paged from [ViewHistoryDatabase]. Typing in the
 * search bar narrows the list to entries whose title, publisher or domain contain the text.
 * [state] is the screen's view model that outlives rotation; [section] is the synthetic view
 * history section the items are shown in; [navFrom] names where the screen was opened from.
 */
class ViewHistoryPresenter(
    private val activity: FlipboardActivity,
    private val section: Section,
    private val state: CarouselState,
    private val navFrom: String,
) {
    private val database = ViewHistoryDatabase.instance
    private val searchBar = SearchBar(activity)
    private val layoutManager = LinearLayoutManager(activity)
    private val recyclerView = RecyclerView(activity)
    private val emptyView = TextView(activity)

    /** The text the list is narrowed to; null shows the whole history. */
    private var searchString: String? = null

    /** Whether the search field is open. */
    var isSearching: Boolean = false
        private set

    /** Whether the screen is shown (between resume and pause). */
    private var isActive = false
    /**
     * Wall-clock milliseconds at the last switch to shown; the exit event's time_spent is measured
     * from this value.
     */
    private var activeSince = 0L

    private val actionHandler: SectionActionHandler = object : SectionActionHandler {
        override fun openMagazineCover() {
            // The history list has no magazine cover of its own.
        }

        override fun subscribeSection() {
            // Retries the page loads that failed.
            adapter.retry()
        }

        override fun onProfileAction(type: String) {
            // The history list shows no profile figures.
        }

        override fun showSectionOverflowMenu(anchor: View, navFrom: String) {
            // Refreshes once the history is cleared, so the list reloads from the table.
            ViewHistoryHelper.showClearHistoryDialog(activity, database) { adapter.refresh() }
        }

        override fun showOverflowMenu(item: FeedItem, anchor: View, itemView: View, showLike: Boolean, showShare: Boolean, showDetail: Boolean) {
            // Opens the shared item overflow menu for item within the history section, passing on
            // the like, share and detail flags.
            FeedItemActions.showOverflowMenu(
                activity, anchor, item, section, null, null, 0,
                showLike, showShare, showDetail, false, false, null
            )
        }
    }

    /**
     * Declared after actionHandler, which reads adapter only when one of its methods runs, after
     * construction.
     */
    private val adapter: ViewHistoryAdapter = ViewHistoryAdapter(actionHandler, layoutManager, section)

    /**
     * Factory run on each refresh; it reads searchString at that moment, so a new search takes
     * effect only through adapter.refresh. Pages hold 30 rows, with no placeholders.
     */
    private val pager = Pager(PagingConfig(pageSize = PAGE_SIZE, enablePlaceholders = false)) {
        ViewHistoryPagingSource(database.dao, searchString)
    }

    /** The screen's content: the search bar above the list (or the empty text). */
    val rootView: View = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        addView(searchBar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        val content = FrameLayout(activity)
        content.addView(recyclerView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        content.addView(emptyView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER))
        // Height 0 with weight 1 lets the list area fill whatever space the search bar leaves. The
        // empty text is centred over the list.
        addView(content, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
    }

    fun onCreate(savedInstanceState: Bundle?) {
        searchBar.titleView.text = section.title ?: activity.getString(R.string.view_history_section_title)
        searchBar.onClickBack = { activity.finish() }
        searchBar.searchModeToggled = { searching -> isSearching = searching }
        // Trims the text and treats blank text as no search. The list refreshes only when the
        // result changes, so typing "cat " after "cat" reloads nothing.
        searchBar.searchTextChangedCallback = { text ->
            val newSearch = text?.trim()?.takeIf { it.isNotEmpty() }
            if (newSearch != searchString) {
                searchString = newSearch
                // A new paging source is made on refresh, with the new search text.
                adapter.refresh()
            }
        }
        // Same clear-history dialog and reload as the section overflow action.
        searchBar.clearButton.setOnClickListener {
            ViewHistoryHelper.showClearHistoryDialog(activity, database) { adapter.refresh() }
        }

        emptyView.setText(R.string.view_history_empty_message)
        // Hidden until a load shows that the history is empty.
        emptyView.visibility = View.GONE
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
        // Shows the empty text only once a refresh has finished without error and left no rows.
        // While loading, or after an error, it stays hidden.
        adapter.addLoadStateListener { loadStates ->
            val empty = loadStates.refresh is LoadState.NotLoading && adapter.itemCount == 0
            emptyView.visibility = if (empty) View.VISIBLE else View.GONE
        }
        // Observing with the activity ties the updates to its lifecycle; each new PagingData
        // replaces the adapter's content.
        pager.liveData.observe(activity) { pagingData ->
            adapter.submitData(activity.lifecycle, pagingData)
        }
        state.setAllEnabled(true)
    }

    /**
     * Turns the screen's refreshing on while it is shown and off when it is paused. Turning it on
     * reloads the history (items viewed meanwhile come first); with [trackUsage] the time the
     * screen was shown is reported when it is turned off.
     */
    fun setRefreshing2(refreshing: Boolean, trackUsage: Boolean) {
        // Repeated calls with the same value do nothing, so the reload and the enter and exit
        // events happen once per change.
        if (refreshing == isActive) return
        isActive = refreshing
        if (refreshing) {
            // Set even without trackUsage, so a later tracked exit still measures from this show.
            activeSince = System.currentTimeMillis()
            adapter.refresh()
            if (trackUsage) {
                val event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                event.set(UsageEvent.CommonEventData.type, "view_history")
                event.set(UsageEvent.CommonEventData.nav_from, navFrom)
                event.submit()
            }
        } else if (trackUsage) {
            val event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.general)
            event.set(UsageEvent.CommonEventData.type, "view_history")
            event.set(UsageEvent.CommonEventData.nav_from, navFrom)
            // Milliseconds the screen was shown; for example, shown at 1000 and hidden at 61000
            // gives 60000.
            event.set(UsageEvent.CommonEventData.time_spent, System.currentTimeMillis() - activeSince)
            event.submit()
        }
    }

    fun onDestroy() {
        // Detaching the adapter and clearing the search bar's callbacks drops the references the
        // views hold to this presenter.
        recyclerView.adapter = null
        searchBar.searchTextChangedCallback = null
        searchBar.searchModeToggled = null
        searchBar.onClickBack = null
    }

    private companion object {
        /**
         * Rows per page; Paging's first load defaults to three pages, which is 90 rows.
         */
        const val PAGE_SIZE = 30
    }
}
