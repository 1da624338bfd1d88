package search

import flipboard.model.SearchResultItem

/** A search result shown as a plain result row (sources, profiles, social accounts...). */
class StandardResultRow(val item: SearchResultItem) : SearchResultRow(item)
