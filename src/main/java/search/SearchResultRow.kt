/*
 * Wraps one SearchResultItem as a SearchRow built with 0; open for subclassing.
 */
package search

import flipboard.model.SearchResultItem

open class SearchResultRow(val searchResultItem: SearchResultItem) : SearchRow(0)
