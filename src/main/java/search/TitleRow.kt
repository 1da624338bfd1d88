/*
 * Holds one title string as a SearchRow built with 7; used for each typeahead entry.
 */
package search

class TitleRow(val title: String) : SearchRow(7)
