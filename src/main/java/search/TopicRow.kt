package search

import flipboard.model.SearchResultItem

/** A topic found by a search. */
class TopicRow(val item: SearchResultItem) : SearchResultRow(item)
