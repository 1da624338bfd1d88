package flipboard.gui.section

/**
 * Subclasses must share this package and module. viewType tells the row kinds apart.
 */
sealed class ListItem(val viewType: Int) {
    /** A stable key of the row (e.g. the id of the section it opens); null for rows without one. */
    var key: String? = null
        private set

    constructor(viewType: Int, key: String?) : this(viewType) {
        this.key = key
    }
}
