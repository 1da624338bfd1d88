package app.feed.actionbar

/**
 * One row of a section feed list: a feed item, a header, a divider or an ad. Every
 * [PackageItem] is one.
 */
interface FeedListItem
