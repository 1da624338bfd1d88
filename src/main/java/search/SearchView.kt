/*
 * Runs the search screen: a view flipper switches between recent-search suggestions, typeahead
 * results, a loading view and a tabbed results pager, and the screen reports results and clicks
 * through SearchHelper. Typed text is debounced into autosuggest requests. Enter, a suggestion or
 * a typeahead pick goes through searchFor, which runs the main search, rebuilds every tab in
 * showResults and saves the query as a recent search. The social and story tabs are left with
 * placeholder rows until their page is selected, and then searchSocialTab or searchStoryTab
 * fetches them. The state they share (the last query, the story section id, the per-tab enable
 * flags and the story subscription) is cleared by resetSearchState at the start of each new result
 * set.
 */
package search

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.ViewFlipper
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.R
import app.events.DefaultObserver
import app.events.DefaultSingleObserver
import com.google.android.material.tabs.TabLayout
import com.google.firebase.perf.metrics.Trace
import com.jakewharton.rxbinding3.widget.textChanges
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLBusyView
import flipboard.gui.FLSearchEditText
import flipboard.gui.section.SectionNavigator
import flipboard.model.FeedItem
import flipboard.model.SearchResultCategory
import flipboard.model.SearchResultItem
import flipboard.model.flapresponse.SectionSearchResponse
import flipboard.model.toValidItem
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.GlobalPrefs
import flipboard.service.Section
import flipboard.service.defaultPreferences
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import json.JsonHelper
import json.TypeDescriptor
import perf.startTrace
import util.bindTo
import util.BrowserLauncher
import extensions.ColorUtils
import extensions.subscribeIoObserveMain
import util.StringFormatter
import util.applySchedulers
import util.getStringOrNull
import util.getThemeColor
import util.hideKeyboard
import validitems.PostItem
import java.util.ArrayList
import java.util.Locale
import java.util.concurrent.TimeUnit

class SearchView(
    private val activity: FlipboardActivity,
    searchQuery: String?,
    hideBackButton: Boolean,
    private val interceptItemClick: ((Section) -> Unit)?
) {
    /**
     * Each index is the position of that state's view among the flipper's children; init adds the
     * four views in this same order, so changing one order without the other shows the wrong view.
     */
    enum class SearchState(index: Int) {
        SUGGESTIONS(0),
        TYPEAHEAD(1),
        LOADING(2),
        SEARCH_RESULTS(3);

        val index = index
    }

    /**
     * Holds the story tab's section-event subscription, so that resetSearchState can dispose it
     * when a new result set replaces the tabs.
     */
    private var disposables: Disposable? = null

    val contentView: View

    /** The search screen's root view (same as [contentView]), for hosts that embed it. */
    val view: View
        get() = contentView
    private val searchField: FLSearchEditText
    private val backButton: ImageButton
    private val spinner: ProgressBar
    private val viewFlipper: ViewFlipper
    /**
     * Set by searchFor just before it writes the chosen query into the field, so that the
     * text-change pipeline skips the one emission this causes instead of opening typeahead over
     * the results.
     */
    private var suppressSuggestions: Boolean = false
    /**
     * Time at which the story section's load or refresh was started; the story event handler
     * subtracts it to get the logged duration.
     */
    private var sectionLoadTime: Long = 0
    /**
     * Largest number of rows any category tab got from showResults; resetSearchState does not
     * clear it, so it only grows. loadSectionTab compares against it.
     */
    private var maxItemsPerTab = 0
    /**
     * Trace started by reachEndOfList for a story page load; load-more events report against it
     * instead of the trace of the first story load.
     */
    private var searchTrace: Trace? = null
    private val resultsAdapter: SearchPagerAdapter
    private val suggestionsView: SuggestionsView
    private val typeaheadView: TypeaheadView
    private val loadingView: View
    private val resultsTabView: View
    private val resultsViewPager: ViewPager
    private var previousQuery = ""
    /**
     * Trimmed field text at the moment a search started, logged as the original query next to the
     * query actually sent.
     */
    private var lastQuery = ""
    /**
     * Social result rows grouped by subcategory title; seeMoreSocial takes a group out of it to
     * insert the rows beyond the three already shown.
     */
    private var subcategoryItems: MutableMap<String, List<SearchRow>> = mutableMapOf()
    private var section: Section? = null
    private var queryStartTime = System.currentTimeMillis()
    /**
     * True while the social tab still needs fetching; a successful fetch clears it, and a failure
     * or reset sets it again.
     */
    private var sectionSearchEnabled = true
    /**
     * True while the story tab may still load; after a finished load it stays true only if that
     * load failed with no stories.
     */
    private var storySearchEnabled = true
    /**
     * Last text acted on, either by the typeahead pipeline or by searchFor; typing that yields the
     * same trimmed text triggers no new autosuggest request.
     */
    private var currentQueryText = ""
    /**
     * Remote id of the first story-category result, stored by showResults and used by
     * searchStoryTab to build the story section when that tab is opened.
     */
    private var storyRemoteId: String? = null

    private fun showErrorToast() {
        activity.toastHelper().show(activity.getString(R.string.search_failed))
    }

    private fun startSearchTrace(): Trace {
        return startTrace("Time to search")
    }

    /**
     * Changes the displayed child only when it differs, so repeated calls for the current state
     * leave the flipper as it is.
     */
    private fun showState(state: SearchState) {
        if (viewFlipper.displayedChild != state.index) {
            viewFlipper.displayedChild = state.index
        }
    }

    private fun showResults(
        query: String,
        originalQuery: String,
        elapsedTime: Long,
        source: String,
        sections: List<SearchResultCategory>?,
        trace: Trace?
    ) {
        // A leading "@" opens the profile tab and a leading "#" opens the topic tab; any other
        // query opens the first, combined tab.
        when {
            query.startsWith("@") -> resultsViewPager.setCurrentItem(
                resultsAdapter.getTabPosition("profile"),
                true
            )
            query.startsWith("#") -> resultsViewPager.setCurrentItem(
                resultsAdapter.getTabPosition("topic"),
                true
            )
            else -> resultsViewPager.setCurrentItem(0, true)
        }

        // Scrolls every page list back to its top; each pager child is cast to RecyclerView.
        for (i in 0 until resultsViewPager.childCount) {
            val child = resultsViewPager.getChildAt(i) as RecyclerView
            child.scrollToPosition(0)
        }

        // Clears the previous result set (story subscription, story id, lazy-load flags) and fills
        // every tab with an empty row before the new rows go in.
        resetSearchState()

        var itemCount = 0
        var topResultCount = 0
        if (sections != null && sections.isNotEmpty()) {
            val listItems = ArrayList<SearchRow>()
            var topResults = sections

            // When story search is turned off in config, the story category is dropped from both
            // the combined tab and its own tab.
            if (!GlobalPrefs.getConfig().enableStorySearch) {
                topResults = topResults.filter { it.category != "story" }
            }

            // find the topResult item
            var topResultItem: SearchResultItem? = null
            // The "top_result" category gives up its first item, which is then held until a
            // category whose name equals the tab category mapped from that item's feed type comes
            // up.
            for (it in topResults) {
                if (it.category == "top_result") {
                    topResultItem = it.searchResultItems.firstOrNull()
                    topResultCount = 1
                }

                // Rows for this category alone; they go into the combined tab and, if the category
                // has a tab, into that tab too.
                val tabItems = buildCategoryItems(it).toMutableList()

                // if the topResultItem and current tab match, we add the topResult to this tab.
                if (topResultItem != null && SearchHelper.feedTypeToTabCategory[topResultItem.feedType] == it.category) {
                    tabItems.add(0, topResultItem.toItemViewModel())
                    topResultItem = null
                }

                if (tabItems.isNotEmpty()) {
                    // Measured before a more row is added, so a tab holding 5 results records 5
                    // while its list ends up with 6 entries.
                    this.maxItemsPerTab = Math.max(this.maxItemsPerTab, tabItems.size)
                    val tabPosition = resultsAdapter.getTabPosition(it.category)
                    val tabEnabled = tabPosition != -1

                    // The combined tab gets a header for each category that kept at least one row.
                    listItems.add(CategoryHeaderRow(it.categoryTitle, false))

                    listItems.addAll(tabItems)
                    itemCount += tabItems.size

                    // If the category has a tab, the combined list links to that tab with a more
                    // row; otherwise the more row fetches further results in place. Either row
                    // adds one to the logged count, so 4 results plus a more row count as 5.
                    if (it.moreResult != null) {
                        if (tabEnabled) {
                            listItems.add(CategoryMoreRow(it.category, it.categoryTitle))
                        } else {
                            listItems.add(
                                SearchMoreRow(
                                    it.category,
                                    it.categoryTitle,
                                    it.moreResult,
                                    false
                                )
                            )
                        }
                        itemCount += 1
                    }

                    if (tabEnabled) {
                        // Without an item-click interceptor, the story tab is not filled here;
                        // only the first story's remote id is kept, and searchStoryTab loads that
                        // section when the tab is selected.
                        if (this.interceptItemClick == null && (it.category == SearchResultItem.FEED_TYPE_STORY)) {
                            this.storyRemoteId = it.searchResultItems[0].remoteid.toString()
                        } else {
                            // set adapter data as section search results change
                            if (it.moreResult != null) {
                                tabItems.add(
                                    SearchMoreRow(
                                        it.category,
                                        it.categoryTitle,
                                        it.moreResult,
                                        false
                                    )
                                )
                            }
                            setTabItems(tabPosition, tabItems)
                        }
                    }
                }
            }

            // A top result that matched no category still fills its mapped tab, as that tab's only
            // row, if such a tab exists.
            if (topResultItem != null) {
                val category = SearchHelper.feedTypeToTabCategory[topResultItem.feedType]
                if (category != null) {
                    val topResultPosition = resultsAdapter.getTabPosition(category)
                    if (topResultPosition != -1) {
                        setTabItems(topResultPosition, listOf(topResultItem.toItemViewModel()))
                    }
                }
            }
            // Set last, so the combined list wins over anything the loop put at position 0.
            setTabItems(0, listItems)
        }

        resultsAdapter.notifyDataSetChanged()
        // Logs the rows built (results plus more rows) and whether a top result was found; when
        // sections is null or empty, the count is 0.
        SearchHelper.logSearch(
            query,
            originalQuery,
            itemCount,
            "initial_search",
            topResultCount,
            source,
            elapsedTime,
            1,
            trace
        )

    }

    // Fetches more results for a tab whose last row is a "more" row and which holds no more rows than the longest tab.
    private fun loadSectionTab(position: Int) {
        val tabItems = resultsAdapter.getTabItems()[position]
        val lastItem = tabItems.lastOrNull()
        val lastIndex = tabItems.lastIndex
        // With 5 rows and a more row at index 5, and 5 as the recorded maximum, 5 ≤ 5, so further
        // results are fetched into place at index 5; once fetches grow the list past the maximum,
        // selecting the tab again does not fetch.
        if (lastItem is SearchMoreRow && lastIndex <= maxItemsPerTab) {
            seeMoreSearch(lastItem.category, lastItem.moreResult, lastIndex)
        }
    }

    private fun buildCategoryItems(category: SearchResultCategory): MutableList<SearchRow> {
        return mutableListOf<SearchRow>().apply {
            // Items with a null or empty title are dropped before they are turned into rows.
            addAll(category.searchResultItems.filter { !it?.title.isNullOrEmpty() }.map { it.toItemViewModel() })
        }
    }

    /**
     * Topic and magazine items get their own row types; every other feed type uses the standard
     * row.
     */
    private fun SearchResultItem.toItemViewModel(): SearchRow {
        return when (feedType) {
            SearchResultItem.FEED_TYPE_TOPIC -> TopicRow(this)
            SearchResultItem.FEED_TYPE_MAGAZINE -> MagazineRow(this)
            else -> StandardResultRow(this)
        }
    }

    private fun handleOnItemClicked(position: Int, item: SearchResultItem) {
        // Without an interceptor, a keyword-search item only switches to the story tab, and
        // nothing is logged.
        if (interceptItemClick == null && item.feedType == SearchResultItem.FEED_TYPE_KEYWORD_SEARCH) {
            resultsViewPager.setCurrentItem(resultsAdapter.getTabPosition("story"), true)
            return
        }
        // With an interceptor, a section is built from the item and handed to it instead of
        // opening the section screen; the click is logged either way.
        if (interceptItemClick != null) {
            val section = FlipboardManager.instance.user.createSection(
                item.remoteid.toString(),
                item.feedType,
                item.title,
                item.service,
                item.imageURL,
                false)
            interceptItemClick.invoke(section)
        } else {
            SectionNavigator.fromSearchResultItem(item).launch(activity, "main_search")
        }
        val selectedPagePosition = resultsViewPager.currentItem
        val pageName = resultsAdapter.getPageTitle(selectedPagePosition).toString()
        val duration = System.currentTimeMillis() - queryStartTime
        // The top-result flag is 1 only for row 1 of the combined tab, the first row under that
        // tab's leading header.
        SearchHelper.logResultClick(
            searchField.text.toString(),
            lastQuery,
            position,
            item,
            if (selectedPagePosition == 0 && position == 1) 1 else 0,
            "${pageName.lowercase(Locale.getDefault())}_tab",
            duration
        )
    }

    private fun handleOnSocialMoreItemClicked(category: String) {
        SearchHelper.logUsageEvent(
            searchField.text.toString(),
            lastQuery,
            "more_$category"
        )
    }

    /**
     * Called when a results list is scrolled to its end; it acts only when the story tab is in
     * view and a story section has been loaded.
     */
    private fun reachEndOfList() {
        val section = this.section ?: return
        val storyTab = resultsAdapter.getTabPosition("story")
        if (resultsViewPager.currentItem == storyTab && !section.isIncomplete) {
            // Append a loading row while the next page is fetched
            val tabAdapter = resultsAdapter.getTabAdapter(storyTab)
            if (tabAdapter != null) {
                // A loading row is appended at once; the story event handler later inserts the new
                // stories before the list's last row.
                resultsAdapter.getTabItems()[storyTab] = tabAdapter.appendItems(listOf(LoadingMoreRow()))
            }
            // The load time and trace are set here so the story handler's load-more branch logs
            // this page's duration against this trace.
            FeedUpdater.refreshSection(section, false)
            sectionLoadTime = System.currentTimeMillis()
            searchTrace = startSearchTrace()
        }

    }

    /**
     * Also run once in init, so every tab holds an empty row before any search.
     */
    private fun resetSearchState() {
        disposables?.dispose()
        disposables = null
        storyRemoteId = null
        section = null
        sectionSearchEnabled = true
        storySearchEnabled = true
        // Each tab's stored list and its adapter, if one exists, both get the same placeholder, so
        // the two stay in step.
        for (i in 0 until resultsAdapter.count) {
            val items = listOf(EmptyRow())
            resultsAdapter.getTabItems()[i] = items
            resultsAdapter.getTabAdapter(i)?.setItems(items)
        }
    }

    private fun searchFor(query: String, navFrom: String) {
        // The query text is recorded even when empty, so the typeahead pipeline treats that text
        // as already handled.
        searchField.hideKeyboard()

        currentQueryText = query
        if (query.isEmpty()) return
        val startTime = System.currentTimeMillis()
        queryStartTime = startTime
        val trace = startSearchTrace()
        // Read before the field is changed, so it holds what the user typed even when the query
        // came from a suggestion.
        lastQuery = searchField.text.toString().trim()
        val newQuery = query.lowercase(Locale.getDefault())
        val previousQuery = searchField.text.toString().trim().lowercase(Locale.getDefault())

        // The check ignores case; for example, a field holding "cats" and a query "Cats" leave the
        // field as it is and do not suppress typeahead.
        if (newQuery != previousQuery) {
            // Suppress the results of the next typeahead search.
            suppressSuggestions = true
            searchField.setText(query)
        }

        showState(SearchState.LOADING)
        loadingView.visibility = View.VISIBLE
        FlipboardManager.instance.flapClient.search(query)
            .applySchedulers()
            .doOnNext {
                // Results arrive on the observer side of applySchedulers; showResults fills the
                // tabs before the results state is shown.
                showResults(query, lastQuery, System.currentTimeMillis() - startTime, navFrom, it, trace)
                showState(SearchState.SEARCH_RESULTS)
            }
            .doOnError {
                showErrorToast()
                SearchHelper.logSearch(
                    query,
                    lastQuery,
                    0,
                    "initial_search",
                    0,
                    navFrom,
                    System.currentTimeMillis() - startTime,
                    0,
                    trace
                )
            }
            .doFinally {
                loadingView.visibility = View.GONE
                // After a failure the flipper is still on the loading view, so it falls back to
                // suggestions; after a success it already shows results and is left alone.
                if (viewFlipper.displayedChild == SearchState.LOADING.index)
                   showState(SearchState.SUGGESTIONS)
            }
            .subscribe(DefaultObserver<List<SearchResultCategory>>())
        // Runs right after subscribing, so the query is saved whether or not the search succeeds.
        saveRecentSearch(query)
    }

    private fun seeMoreNavigate(category: String) {
        val querySearchPostion = resultsAdapter.getTabPosition(category)
        if (querySearchPostion != -1) {
            resultsViewPager.setCurrentItem(querySearchPostion)
        }
    }

    private fun seeMoreSearch(tab: String, moreResult: String?, position: Int) {
        // A category with no tab sends its extra results to the combined tab, position 0.
        val tabPosition = resultsAdapter.getTabPosition(tab).let { if (it == -1) 0 else it }
        val startTime = System.currentTimeMillis()
        val trace = startSearchTrace()
        FlipboardManager.instance.flapClient.searchSectionsSeeMore(
            searchField.text.toString().trim().lowercase(Locale.getDefault()),
            moreResult
        ).applySchedulers().doOnNext {
            // Only the first returned category is used; its rows, plus a new more row if the
            // server reports still more, are inserted at the position of the tapped row.
            if (it.isNotEmpty()) {
                val category = it[0]
                val tabItems = buildCategoryItems(category)
                if (category.moreResult != null)
                    tabItems.add(
                        SearchMoreRow(
                            category.category,
                            category.categoryTitle,
                            category.moreResult,
                            false
                        )
                    )
                insertTabItems(tabItems, tabPosition, position)
            }
            // Logs how many items the first returned category held, or 0 if the response was
            // empty.
            SearchHelper.logSearch(
                searchField.text.toString(),
                lastQuery,
                it.firstOrNull()?.searchResultItems?.size ?: 0,
                "more_results",
                0,
                "main_search",
                System.currentTimeMillis() - startTime,
                1,
                trace
            )
        }.doOnError {
            showErrorToast()
            SearchHelper.logSearch(
                searchField.text.toString(),
                lastQuery,
                0,
                "more_results",
                0,
                "main_search",
                System.currentTimeMillis() - startTime,
                0,
                trace
            )
        }.subscribe(DefaultObserver<List<SearchResultCategory>>())
    }

    private fun insertTabItems(items: List<SearchRow>, tabPosition: Int, position: Int) {
        // Keeps the tab's stored list equal to what the adapter returns after inserting; if no
        // adapter exists for the tab, nothing changes.
        val tabAdapter = resultsAdapter.getTabAdapter(tabPosition) ?: return
        resultsAdapter.getTabItems()[tabPosition] = tabAdapter.insertItems(items, position)
    }

    private fun setTabItems(tabPosition: Int, items: List<SearchRow>) {
        // The stored list is updated even when no adapter exists for that tab, and the adapter is
        // updated when it does.
        resultsAdapter.getTabItems()[tabPosition] = items
        resultsAdapter.getTabAdapter(tabPosition)?.setItems(items)
    }

    private fun seeMoreSocial(category: String, position: Int) {
        // The group is taken out of the map, so a second tap on the same more row inserts nothing.
        val sectionItems = subcategoryItems.remove(category) ?: return
        // The first three rows are already shown; with 7 rows in the group, the last 4 are
        // inserted.
        val remainingItems = sectionItems.size - 3
        if (remainingItems > 0) {
            insertTabItems(
                sectionItems.takeLast(remainingItems),
                resultsAdapter.getTabPosition("social"),
                position
            )
        }
    }

    private fun searchSocialTab(socialTab: Int) {
        val query = searchField.text?.trim()?.toString() ?: return
        // Fetches once per result set: a success clears the flag, and a failure or
        // resetSearchState sets it again.
        if (sectionSearchEnabled) {
            setTabItems(socialTab, listOf(LoadingRow()))
            val startTime = System.currentTimeMillis()
            val trace = startSearchTrace()
            FlipboardManager.instance.flapClient.searchSocial(
                query
            ).subscribeIoObserveMain()
                .doOnSuccess { results ->
                    subcategoryItems.clear()
                    val listItems = mutableListOf<SearchRow>()
                    // Drops results with no title and results whose service equals the excluded
                    // literal.
                    val thirdPartyResults = results.filter {
                        it.service != "flipboard" && !it.title.isNullOrEmpty()
                    }
                    var itemCount = 0
                    // Sorting by list weight before grouping orders the outer groups by their
                    // heaviest item, since groupBy keeps first-seen order; each group gets a
                    // header row.
                    thirdPartyResults
                        .sortedByDescending { it.categoryListWeight }
                        .groupBy { it.categoryList }
                        .forEach { group ->
                            listItems.add(CategoryHeaderRow(group.key, true))
                            // Within a list, items are sorted by weight and grouped by subcategory
                            // title. Every group is saved for seeMoreSocial, and a title seen
                            // again in a later list replaces the earlier entry.
                            group.value
                                .sortedByDescending { it.categoryWeight }
                                .groupBy { it.categoryTitle }
                                .mapValues { entry -> entry.value.map { StandardResultRow(it) } }
                                .also { subcategoryItems.putAll(it) }
                                .forEach { (key, value) ->
                                    listItems.add(CategoryHeaderRow(key, false))
                                    // At most three rows are shown for each subcategory.
                                    value.take(3).let {
                                        listItems.addAll(it)
                                        itemCount += it.size
                                    }

                                    // With 5 rows, 3 are shown and a more row gives the remaining
                                    // 2; that adds 4 to the logged count. The more row carries the
                                    // subcategory title as its key and the first item's service.
                                    if (value.size > 3) {
                                        val moreRowText =
                                            activity.resources.getString(R.string.search_more_results_format)
                                        val moreText = StringFormatter.format(
                                            moreRowText, value.size - 3
                                        )
                                        listItems.add(
                                            SearchMoreRow(
                                                "social",
                                                moreText,
                                                key,
                                                true,
                                                value.first().item.service
                                            )
                                        )
                                        itemCount++
                                    }

                                }
                        }
                    // A search with no usable results shows an empty row instead of a blank tab.
                    if (listItems.isEmpty()) {
                        setTabItems(socialTab, listOf(EmptyRow()))
                    } else {
                        setTabItems(socialTab, listItems)
                    }
                    // Set after a success, so returning to the social tab does not fetch again.
                    sectionSearchEnabled = false
                    SearchHelper.logSearch(
                        searchField.text.toString(),
                        lastQuery,
                        itemCount,
                        "third_party_search",
                        0,
                        "main_search",
                        System.currentTimeMillis() - startTime,
                        1,
                        trace
                    )
                }
                .doOnError {
                    showErrorToast()
                    // A failure allows a retry the next time the social tab is selected.
                    sectionSearchEnabled = true
                    setTabItems(socialTab, listOf(EmptyRow()))
                    SearchHelper.logSearch(
                        searchField.text.toString(),
                        lastQuery,
                        0,
                        "third_party_search",
                        0,
                        "main_search",
                        System.currentTimeMillis() - startTime,
                        0,
                        trace
                    )
                }
                .doFinally {
                    // Posted after success or failure, once the fetch is over.
                    SearchHelper.eventBus.post(SearchHelper.Event.SearchFinished())
                }
                .subscribe(DefaultSingleObserver<List<SearchResultItem>>())
        }

    }

    private fun searchStoryTab(position: Int) {
        val sectionId = storyRemoteId
        // Runs only after showResults has stored a story id and while a retry is allowed;
        // otherwise selecting the tab leaves it as it is.
        if (storySearchEnabled && sectionId != null) {
            // Uses the user's section with that id if there is one; otherwise it builds a story
            // section titled with lastQuery.
            val section = FlipboardManager.instance.user.getSectionById(sectionId)
                ?: Section(sectionId, SearchResultItem.FEED_TYPE_STORY, lastQuery, "flipboard", null, false)
            this.section = section
            setTabItems(position, listOf(LoadingRow()))
            val storyItems = ArrayList<PostItem<FeedItem>>()
            val trace = startSearchTrace()
            // The subscription is stored so resetSearchState can dispose it; only start, new-item,
            // finish and error events are handled.
            disposables = section.itemEventBus.events()
                .bindTo(resultsViewPager)
                .filter {
                    it is Section.SectionItemEvent.Start
                        || it is Section.SectionItemEvent.NewItem
                        || it is Section.SectionItemEvent.Finish
                        || it is Section.SectionItemEvent.Error
                }
                .applySchedulers()
                .subscribe { event ->
                    when (event) {
                        is Section.SectionItemEvent.Start -> storyItems.clear()
                        is Section.SectionItemEvent.NewItem -> {
                            // Only items that convert to post items are kept as stories.
                            val validItem = event.item.toValidItem()
                            if (validItem is PostItem<FeedItem>) {
                                storyItems.add(validItem)
                            }
                        }
                        is Section.SectionItemEvent.Finish, is Section.SectionItemEvent.Error -> {
                            // An empty row replaces the list only on a first load that found
                            // nothing, when the tab still begins with its loading row; otherwise
                            // the collected stories become rows.
                            val rows: List<SearchRow> =
                                if (resultsAdapter.getTabItems()[position].getOrNull(0) is LoadingRow && storyItems.isEmpty()) {
                                    listOf(EmptyRow())
                                } else {
                                    storyItems.map { StoryRow(section, it) }
                                }
                            // Inserted before the tab's last row, the loading row of a first load
                            // or the loading-more row from reachEndOfList.
                            insertTabItems(rows, position, resultsAdapter.getTabItems()[position].size - 1)
                            val isError = event is Section.SectionItemEvent.Error
                            // Retry the story search next time only when it failed without any result
                            storySearchEnabled = isError && storyItems.isEmpty()
                            // Load-more events report as "more_article_request" against the trace
                            // from reachEndOfList; first loads use this method's trace.
                            val searchContext = if (event.isLoadMore) "more_article_request" else "article_search"
                            val duration = System.currentTimeMillis() - sectionLoadTime
                            val eventTrace = if (event.isLoadMore) searchTrace else trace
                            SearchHelper.logSearch(
                                searchField.text.toString(),
                                lastQuery,
                                storyItems.size,
                                searchContext,
                                0,
                                "main_search",
                                duration,
                                if (isError) 0 else 1,
                                eventTrace
                            )
                        }
                    }
                }
            // The subscription is in place before the update starts, so the events that update
            // emits reach it.
            FeedUpdater.updateSection(section, false, false)
            sectionLoadTime = System.currentTimeMillis()
        }
    }

    // Keeps the five most recent queries, newest first.
    private fun saveRecentSearch(query: String) {
        val recentQuery = query.lowercase(Locale.getDefault())
        val recentSearchJson = defaultPreferences().getStringOrNull("recent_search_suggestions")
        val typeDescriptor = TypeDescriptor<String>()
        val recentSearches: MutableList<String> = if (recentSearchJson != null && !recentSearchJson.isBlank()) {
            JsonHelper.listFromJson(recentSearchJson, typeDescriptor)
        } else {
            ArrayList()
        }
        // From ["a","b","c","d","e"], the query "c" gives ["c","a","b","d","e"], and a new "F"
        // drops "e" and gives ["f","a","b","c","d"].
        if (recentSearches.isNotEmpty()) {
            if (recentSearches.contains(recentQuery)) {
                recentSearches.remove(recentQuery)
            } else if (recentSearches.size == 5) {
                recentSearches.removeAt(4)
            }
        }
        recentSearches.add(0, recentQuery)
        defaultPreferences().edit().putString("recent_search_suggestions", JsonHelper.toJson(recentSearches)).apply()
        // Lets listeners refresh the suggestions list after the stored list changes.
        SearchHelper.eventBus.post(SearchHelper.Event.SuggestionsUpdated())
    }

    init {
        // Builds the views, wires the pager and its callbacks, then starts the text pipeline and,
        // if a query was given, runs it at once.
        this.contentView = LayoutInflater.from(activity).inflate(R.layout.search_view, null /* root */)
        searchField = contentView.findViewById<View>(R.id.search_view_field) as FLSearchEditText
        spinner = contentView.findViewById<View>(R.id.search_view_spinner) as ProgressBar
        backButton = contentView.findViewById<View>(R.id.search_view_back_button) as ImageButton
        viewFlipper = contentView.findViewById<View>(R.id.search_view_flipper) as ViewFlipper
        suggestionsView = SuggestionsView(activity) { query, navFrom ->
            searchFor(query, navFrom)
        }
        typeaheadView = TypeaheadView(activity) { query, navFrom ->
            searchFor(query, navFrom)
        }
        loadingView = LayoutInflater.from(activity).inflate(R.layout.search_loading, null /* root */)
        loadingView.findViewById<FLBusyView>(R.id.search_loading_busy).indeterminateDrawable
                .setColorFilter(ColorUtils.colorFilterFromResource(activity, R.color.brand_red))
        loadingView.visibility = View.GONE
        resultsAdapter = SearchPagerAdapter(
                activity,
                ::seeMoreSearch,
                ::seeMoreNavigate,
                ::seeMoreSocial,
                ::handleOnItemClicked,
                ::handleOnSocialMoreItemClicked,
                ::reachEndOfList)
        resultsTabView = LayoutInflater.from(activity).inflate(R.layout.search_results_tabs, null /* root */)

        resultsViewPager = resultsTabView.findViewById<View>(R.id.search_results_pager) as ViewPager
        resultsViewPager.adapter = resultsAdapter
        (resultsTabView.findViewById<View>(R.id.search_results_tab_layout) as TabLayout).setupWithViewPager(resultsViewPager)
        // Runs after the adapter is attached, so every tab starts with an empty row.
        resetSearchState()
        resultsViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            // Tabs load lazily: social and story fetch when first opened, and the profile,
            // magazine and topic tabs may fetch more; every selection is logged as a tap, e.g.
            // "tap_stories" for a tab titled "Stories".
            override fun onPageSelected(position: Int) {
                when (resultsAdapter.getTabKey(position)) {
                    "social" -> searchSocialTab(position)
                    "profile", "magazine", "topic" ->
                        loadSectionTab(position)
                    "story" -> searchStoryTab(position)
                }
                val pageTitle = resultsAdapter.getPageTitle(position).toString()
                SearchHelper.logUsageEvent(searchField.text.toString(), lastQuery, "tap_${pageTitle.lowercase(Locale.getDefault())}")
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })

        spinner.indeterminateDrawable
                .setColorFilter(ColorUtils.colorFilterFromResource(activity, R.color.brand_red))

        backButton.setColorFilter(ColorUtils.colorFilterFromColor(activity.getThemeColor(R.attr.textPrimary)))
        // When the back button is hidden, it shows a search icon and gets no click listener;
        // otherwise it finishes the activity.
        when (hideBackButton) {
            true -> backButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_search))
            else -> backButton.setOnClickListener { activity.finish() }
        }
        searchField.requestFocus()
        BrowserLauncher.showSoftKeyboard(activity, searchField, 0)

        // Added in SearchState index order; showState depends on that order.
        viewFlipper.addView(suggestionsView.getRecyclerView())
        viewFlipper.addView(typeaheadView.getRecyclerView())
        viewFlipper.addView(loadingView)
        viewFlipper.addView(resultsTabView)
        showState(SearchState.SUGGESTIONS)
        // A 250 ms debounce waits for a pause in typing; switchMap drops an autosuggest request
        // still in flight when newer text arrives.
        searchField.textChanges()
            .debounce(250L, TimeUnit.MILLISECONDS)
            .applySchedulers()
            .switchMap { sequence ->
                val queryString = sequence.toString().trim()
                // Skips the one text change caused by searchFor writing its query into the field.
                if (suppressSuggestions) {
                    suppressSuggestions = false
                    Observable.empty<SectionSearchResponse>()
                } else if (queryString != currentQueryText) {
                    currentQueryText = queryString
                    if (queryString.isNotEmpty()) {
                        var needUpdateTypeaheadResults = true
                        spinner.visibility = View.VISIBLE
                        FlipboardManager.instance.flapClient.autosuggest(
                            queryString,
                            "autosuggest"
                        ).applySchedulers()
                            .doOnNext { sectionSearchResponse ->
                                SearchHelper.eventBus.post(
                                    SearchHelper.Event.TypeaheadResults(
                                        sectionSearchResponse.searchResultItems,
                                        queryString
                                    )
                                )
                                // Typeahead results go out on the event bus, and the flipper moves
                                // to the typeahead list.
                                showState(SearchState.TYPEAHEAD)
                                needUpdateTypeaheadResults = false
                            }.doFinally {
                                // No response arrived, so show an empty typeahead list
                                if (needUpdateTypeaheadResults) {
                                    SearchHelper.eventBus.post(
                                        SearchHelper.Event.TypeaheadResults(emptyList(), queryString)
                                    )
                                    showState(SearchState.TYPEAHEAD)
                                }
                                spinner.visibility = View.GONE
                            }
                    } else {
                        // Clearing the field returns to recent-search suggestions without a
                        // request.
                        showState(SearchState.SUGGESTIONS)
                        Observable.empty<SectionSearchResponse>()
                    }
                } else {
                    Observable.empty<SectionSearchResponse>()
                }
            }.subscribe(DefaultObserver<SectionSearchResponse>())
        searchField.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                searchFor(searchField.text.toString().trim(), "main_search")
            }
            // Returns false, so the key event is not consumed here.
            false
        }
        SearchHelper.logSearchOpened()
        // A non-empty starting query is searched at once and becomes the original query for
        // logging.
        if (searchQuery != null && searchQuery.isNotEmpty()) {
            lastQuery = searchQuery
            searchFor(searchQuery.trim(), "main_search")
        }

    }
}
