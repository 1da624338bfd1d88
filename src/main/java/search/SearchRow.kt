/*
 * Base of every search row, where the constant each subclass passes as viewType picks its holder
 * in SearchResultAdapter.onCreateViewHolder.
 */
package search

/**
 * One row of a search result list. [viewType] tells the adapter which kind of view shows it:
 * [TYPE_RESULT] for a result, [TYPE_TITLE] for a plain text row.
 */
abstract class SearchRow(val viewType: Int) {
    /**
     * Values must stay distinct because the adapter dispatches on them; LoadingRow and
     * LoadingMoreRow share TYPE_LOADING.
     */
    companion object {
        const val TYPE_RESULT = 0
        const val TYPE_HEADER = 1
        const val TYPE_MORE = 2
        const val TYPE_LOADING = 3
        const val TYPE_EMPTY = 4
        const val TYPE_STORY = 5
        const val TYPE_TITLE = 7
    }
}
