package search

/**
 * "More" at the end of a list of results, labelled [categoryTitle]: it fetches the results that
 * [moreResult] names into the list, or, for a social sub-category ([isSocial]), shows the rest
 * of the sub-category [moreResult] from [service].
 */
class SearchMoreRow(
    val category: String,
    val categoryTitle: String,
    val moreResult: String?,
    val isSocial: Boolean,
    val service: String? = null,
) : SearchRow(TYPE_MORE)
