package flipboard.gui.section

/**
 * Subclasses must share this package and module. viewType tells the row kinds apart.
 */
sealed class ListItem(val viewType: Int)
