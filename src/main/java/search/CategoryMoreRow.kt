package search

/** "More" under a category of the overview: it goes to the tab of [category]. */
class CategoryMoreRow(val category: String, val categoryTitle: String) : SearchRow(TYPE_MORE)
