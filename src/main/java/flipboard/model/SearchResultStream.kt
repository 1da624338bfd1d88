package flipboard.model

import com.flipboard.networking.flap.data.SearchResultCategory
import flipboard.model.flapresponse.FlipboardBaseResponse

/**
 * Section search results.
 */
class SearchResultStream : FlipboardBaseResponse() {
    /** The results, grouped by category (topics, magazines, people...). */
    var stream: List<SearchResultCategory>? = null
}
