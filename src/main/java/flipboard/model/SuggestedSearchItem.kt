/*
 * A row model for the suggestion list; type holds TYPE_RECENT (0) or TYPE_TRENDING (1) as a plain
 * int.
 */
package flipboard.model

/**
 * One row of the search suggestion list: a group header ([isHeaderTitle]) or a query to search
 * for, from the recent or the trending group ([type]).
 */
class SuggestedSearchItem(
    val itemText: String,
    val isHeaderTitle: Boolean,
    val type: Int,
) {
    companion object {
        const val TYPE_RECENT = 0
        const val TYPE_TRENDING = 1
    }
}
