/*
 * Models one table-of-contents entry, built from a remote id (empty by default) and an optional
 * feed type, with every other field set afterwards. isTodayFeed is a read-only view of todayFeed.
 */
package flipboard.model

/**
 * What the table of contents keeps about one section the user has: its remote id and feed type,
 * the titles and image shown for it, and the user's relation to it.
 */
class TocSection @JvmOverloads constructor(
    var remoteid: String = "",
    var feedType: String? = null,
) {
    var title: String? = null
    /** The title shown in section headers; defaults to [title] where callers set both. */
    var sectionTitle: String? = null
    var description: String? = null
    var service: String? = null
    var imageUrl: String? = null
    var userid: String? = null
    var boardId: String? = null
    var version: Int = 0
    var _private: Boolean = false
    var isFollowingAuthor: Boolean = false
    var isBlockingAuthor: Boolean = false
    var todayFeed: Boolean = false
    var prominenceOverrideType: String? = null
    /** The image shown for the section. */
    var image: Image? = null
    /** For boards: the topic the board was made from. */
    var rootTopic: FeedSectionLink? = null

    /** On a board: the magazines attached to it. */
    var magazines: List<FeedSectionLink> = emptyList()
    /** For boards: the topics the board is made of. */
    var subsections: List<FeedSectionLink> = emptyList()

    val isTodayFeed: Boolean
        get() = todayFeed

    /**
     * Names only the id and title, so two entries alike in those two print the same even when
     * their other fields differ.
     */
    override fun toString(): String = "TocSection(remoteid=$remoteid, title=$title)"
}
