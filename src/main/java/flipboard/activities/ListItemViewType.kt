package flipboard.activities

/**
 * The list items name their row kind ListItemViewType; it is the same enum as [ListItemType].
 */
typealias ListItemViewType = ListItemType
