/*
 * Search screen helpers kept in one object: a message bus carrying Event values to the suggestion
 * and typeahead lists, a map from feed type to results tab, and functions that turn search actions
 * into usage events. Each logging function builds a usage event with a fixed action in the search
 * category, sets its fields and submits it; logSearch also closes the search's performance trace.
 */
package search

import app.events.MessageBus
import com.google.firebase.perf.metrics.Trace
import flipboard.model.SearchResultItem
import flipboard.toolbox.usage.UsageEvent

/**
 * Shared state of the search screen: the bus that tells the suggestion and typeahead lists about
 * new data, and the usage log of taps on the screen.
 */
object SearchHelper {
    /**
     * Sealed, so receivers can switch over the three kinds of event exhaustively.
     */
    sealed class Event {
        /** The stored recent searches changed, so the suggestion list must be rebuilt. */
        class SuggestionsUpdated : Event()

        /** Typeahead titles found for the text typed as [query]; empty when nothing came back. */
        class TypeaheadResults(
            val results: List<SearchResultItem>,
            val query: String,
        ) : Event()

        /** A search of the results tabs finished, whether or not it found anything. */
        class SearchFinished : Event()
    }

    /**
     * The results tab (search category) where items of each feed type are listed, so a top result
     * can be shown first in its own tab.
     */
    @JvmStatic
    val feedTypeToTabCategory: Map<String?, String> = mapOf(
        SearchResultItem.FEED_TYPE_TOPIC to "topic",
        SearchResultItem.FEED_TYPE_MAGAZINE to "magazine",
        SearchResultItem.FEED_TYPE_PROFILE to "profile",
        SearchResultItem.FEED_TYPE_STORY to "story",
    )

    /**
     * Held by this object, so every part of the search screen posts to and listens on the same bus
     * for the life of the process.
     */
    @JvmStatic
    val eventBus: MessageBus<Event> = MessageBus()

    /**
     * Logs a tap on the search screen. [method] names what was tapped (for example
     * "clear_search_history"); [query] is the text in the search field and [originalQuery] what
     * the user typed before a suggestion replaced it, each left out when null.
     */
    @JvmStatic
    fun logUsageEvent(
        query: String?,
        originalQuery: String?,
        method: String,
    ) {
        // Logged as a tap_action in the search category, so taps on different controls differ only
        // by method.
        UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.search)
            .set(UsageEvent.CommonEventData.method, method)
            .set(UsageEvent.CommonEventData.search_term, query)
            .set(UsageEvent.CommonEventData.original_search_term, originalQuery)
            .submit()
    }

    /**
     * Logs a finished search: what was searched ([query], first typed as [originalQuery]), how
     * many items and top results came back, which [type] of search it was ("initial_search",
     * "more_results"...), where it started, how long it took, and whether it succeeded (1) or
     * failed (0). The performance [trace] of the search is stopped with the same figures.
     */
    @JvmStatic
    fun logSearch(
        query: String?,
        originalQuery: String?,
        itemCount: Int,
        type: String,
        topResultCount: Int,
        navFrom: String?,
        elapsedTime: Long,
        success: Int,
        trace: Trace?,
    ) {
        // Success is sent as the number 1 or 0, and elapsedTime goes into time_spent unchanged, in
        // whatever unit the caller measured it.
        UsageEvent.create(UsageEvent.EventAction.search, UsageEvent.EventCategory.search)
            .set(UsageEvent.CommonEventData.search_term, query)
            .set(UsageEvent.CommonEventData.original_search_term, originalQuery)
            .set(UsageEvent.CommonEventData.number_items, itemCount)
            .set(UsageEvent.CommonEventData.type, type)
            .set(UsageEvent.CommonEventData.search_top_result_count, topResultCount)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .set(UsageEvent.CommonEventData.time_spent, elapsedTime)
            .set(UsageEvent.CommonEventData.success, success)
            .submit()
        // A null trace skips this step; otherwise the trace gets type and success as string
        // attributes ("1" or "0") and the item count as a metric, and stop ends it, so nothing can
        // be added to it afterwards.
        trace?.apply {
            putAttribute("type", type)
            putAttribute("success", success.toString())
            putMetric("number_items", itemCount.toLong())
            stop()
        }
    }

    /**
     * Logs a tap on a search result: the [item] at [position] of the results [tab], whether it was
     * the top result (1) or not (0), and how long after the search it was tapped.
     */
    @JvmStatic
    fun logResultClick(
        query: String?,
        originalQuery: String?,
        position: Int,
        item: SearchResultItem,
        isTopResult: Int,
        tab: String,
        duration: Long,
    ) {
        // Fields are reused for clicks: position goes into page_num, the tab into method and
        // isTopResult into promoted, and the item's remote id is sent as text, or null when it has
        // none.
        UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.search)
            .set(UsageEvent.CommonEventData.search_term, query)
            .set(UsageEvent.CommonEventData.original_search_term, originalQuery)
            .set(UsageEvent.CommonEventData.page_num, position)
            .set(UsageEvent.CommonEventData.section_id, item.remoteid?.toString())
            .set(UsageEvent.CommonEventData.item_type, item.feedType)
            .set(UsageEvent.CommonEventData.promoted, isTopResult)
            .set(UsageEvent.CommonEventData.method, tab)
            .set(UsageEvent.CommonEventData.time_spent, duration)
            .submit()
    }

    /** Logs that the search screen was opened. */
    @JvmStatic
    fun logSearchOpened() {
        // Carries no fields beyond the enter action and the search category.
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.search).submit()
    }
}
