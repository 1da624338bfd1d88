/*
 * A search category parsed from the server; its defaults are empty strings and an empty list, so
 * only moreResult can be null.
 */
package flipboard.model

/**
 * One category of a section search answer (topics, magazines, people, stories...): its key, its
 * title, the results in it and, when there are more, the key that fetches the rest.
 */
class SearchResultCategory {
    var category: String = ""
    var categoryTitle: String = ""
    var searchResultItems: List<SearchResultItem> = emptyList()
    var moreResult: String? = null
}
