package app.feed.holder

/**
 * A function type, so it can be passed as a method reference into the text stream.
 */
internal class ClearIconUpdater(
    private val searchBar: SearchBar
) : (CharSequence?) -> Unit {

    /**
     * Only the left slot changes; top, right and bottom drawables are read back and passed on
     * unchanged.
     */
    private fun updateClearIcon(s: CharSequence?) {
        val empty = s.isNullOrEmpty()
        val compoundDrawables = searchBar.searchEditText.compoundDrawables
        if (empty) {
            searchBar.searchEditText.setCompoundDrawablesWithIntrinsicBounds(
                searchBar.clearIcon, compoundDrawables[1], compoundDrawables[2], compoundDrawables[3]
            )
        } else {
            searchBar.searchEditText.setCompoundDrawablesWithIntrinsicBounds(
                null, compoundDrawables[1], compoundDrawables[2], compoundDrawables[3]
            )
        }
    }

    override fun invoke(s: CharSequence?) {
        updateClearIcon(s)
    }
}
