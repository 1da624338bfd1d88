package app.feed.actionbar

/**
 * How many of [rows] are content the user reads: feed item rows and rows holding several items.
 * Headers, dividers and ads do not count (ads are spaced by this number).
 */
fun countContentItems(rows: List<FeedListItem>): Int =
    rows.count { it is FeedItemViewModel || it is ItemsProvider }
