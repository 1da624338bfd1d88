package search

/** Shown alone in a tab that has no results. */
class EmptyRow : SearchRow(TYPE_EMPTY)
