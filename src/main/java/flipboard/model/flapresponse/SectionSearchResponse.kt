/*
 * Stands alone instead of extending the shared answer type, so it has no success flag or error
 * code.
 */
package flipboard.model.flapresponse

import flipboard.model.SearchResultItem

/**
 * One category of a streamed section search answer (one JSON object per category): its title and
 * kind, the results in it, and the link to more of them.
 */
class SectionSearchResponse {
    var categoryTitle: String? = null
    var category: String? = null
    /**
     * Starts as an empty list until the category fills it.
     */
    var searchResultItems: List<SearchResultItem> = emptyList()
    var moreResult: String? = null
}
