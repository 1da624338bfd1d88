package search

/** Stands for the results of a tab while they load. */
open class LoadingRow : SearchRow(TYPE_LOADING)
