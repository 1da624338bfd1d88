package search

import flipboard.model.SearchResultItem

/** A magazine found by a search. */
class MagazineRow(val item: SearchResultItem) : SearchResultRow(item)
