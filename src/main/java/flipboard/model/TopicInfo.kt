/*
 * An open model for a pickable topic or magazine. It can be made empty, from an id, a title and a
 * checked state, or copied from a FeedSection. Equality and the hash code use remoteid alone, so
 * sets and maps treat two entries with the same id as one, whatever their titles or selection.
 */
package flipboard.model

/**
 * A topic or magazine offered for following, as listed by the topic pickers and the board
 * customizer. isSelected is the picker's checked state.
 */
open class TopicInfo() {
    var remoteid: String = ""
    var title: String? = null
    var feedType: String? = null
    var service: String? = null
    var author: String? = null
    var tileImage: Image? = null
    var socialId: String? = null
    var followersFormatted: String? = null
    var customizationType: String? = null
    var isQuasiTopic: Boolean = false
    var isSelected: Boolean = false
    /** Sent on the topics of a customize group that start out chosen. */
    var preselect: Boolean = false

    constructor(remoteid: String, title: String?, isSelected: Boolean) : this() {
        this.remoteid = remoteid
        this.title = title
        this.isSelected = isSelected
    }

    /**
     * A topic for a section of a feed: its id, title, type, service, tile image and social id.
     */
    constructor(section: FeedSection) : this() {
        // A section without a remote id becomes an entry with an empty id, which then equals every
        // other such entry.
        remoteid = section.remoteid ?: ""
        title = section.title
        feedType = section.feedType
        service = section.service
        tileImage = section.tileImage
        socialId = section.socialId
    }

    /**
     * Matches the string "topic" exactly; a null feedType is neither a topic nor a magazine.
     */
    val isTopic: Boolean
        get() = feedType == FEED_TYPE_TOPIC

    /** Whether this entry is a magazine rather than a topic. */
    val isMagazine: Boolean
        get() = feedType == FEED_TYPE_MAGAZINE

    /** How many people follow it (magazines). */
    var followers: Int = 0

    override fun equals(other: Any?): Boolean = other is TopicInfo && other.remoteid == remoteid

    override fun hashCode(): Int = remoteid.hashCode()

    override fun toString(): String = "TopicInfo(remoteid=$remoteid, title=$title)"

    companion object {
        const val FEED_TYPE_TOPIC = "topic"
        const val FEED_TYPE_MAGAZINE = "magazine"
    }
}
