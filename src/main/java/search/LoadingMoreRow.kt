package search

/** Stands at the end of a list while its next page loads. */
class LoadingMoreRow : LoadingRow()
