package flipboard.model

/**
 * One person in a section's social list, such as a contributor of a magazine: who they are and
 * the sections that link to them.
 */
class Commentary(
    var userid: String = "",
    var authorDisplayName: String? = null,
    var authorUsername: String? = null,
    var authorDescription: String? = null,
    var authorImage: Image? = null,
    var type: String? = null,
    var sectionLinks: List<FeedSectionLink>? = null,
) {
    /** The id of the comment (or other activity) this entry is. */
    var id: String = ""
    /** The comment's text. */
    var text: String? = null
    /** The service the person's account is on ("flipboard", "twitter"...); null when not sent. */
    var service: String? = null
    /** When it was written, in milliseconds since the epoch. */
    var dateCreated: Long = 0
    /** The flips and shares of this comment by others. */
    var referredByItems: List<Commentary>? = null
    /** The link the comment is about, if any. */
    var sourceURL: String? = null
    /** Whether the comment is hidden (by its author being muted, or by moderation). */
    var hidden: Boolean? = null

    /** The link to the person's own profile (the first "profile" link); null if absent. */
    fun findAuthorSectionLink(): FeedSectionLink? =
        sectionLinks?.firstOrNull { it.feedType == "profile" }
}
