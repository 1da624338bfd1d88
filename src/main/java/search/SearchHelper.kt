package search

import app.events.MessageBus
import flipboard.model.SearchResultItem
import flipboard.toolbox.usage.UsageEvent

/**
 * Shared state of the search screen: the bus that tells the suggestion and typeahead lists about
 * new data, and the usage log of taps on the screen.
 */
object SearchHelper {
    sealed class Event {
        /** The stored recent searches changed, so the suggestion list must be rebuilt. */
        class SuggestionsUpdated : Event()

        /** Typeahead titles found for the text typed as [query]; empty when nothing came back. */
        class TypeaheadResults(
            val results: List<SearchResultItem>,
            val query: String,
        ) : Event()
    }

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
        UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.search)
            .set(UsageEvent.CommonEventData.method, method)
            .set(UsageEvent.CommonEventData.search_term, query)
            .set(UsageEvent.CommonEventData.original_search_term, originalQuery)
            .submit()
    }
}
