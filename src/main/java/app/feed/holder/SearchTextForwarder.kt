/*
 * Function object passing text to the search bar's current text callback as a String, with null
 * kept as null.
 */
package app.feed.holder

internal class SearchTextForwarder(private val searchBar: SearchBar) : (CharSequence?) -> Unit {
    private fun dispatchSearchText(text: CharSequence?) {
        searchBar.searchTextChangedCallback?.invoke(text?.toString())
    }

    override fun invoke(text: CharSequence?) {
        dispatchSearchText(text);
    }
}
