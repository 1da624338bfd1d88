package flipboard.activities

/**
 * The row that says no more videos follow; shown instead of the videos when there are none.
 */
class NoMoreVideosListItem : ListItem(ListItemType.NO_MORE_VIDEOS)
