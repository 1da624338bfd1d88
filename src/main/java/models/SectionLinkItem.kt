package models

/**
 * A link to a section shown as a row (title, follower count, follow button), with the feed item
 * [item] it came from.
 */
class SectionLinkItem<T>(
    val item: T,
    val sectionId: String?,
    val title: String?,
    val subscriberCount: Long?,
)
