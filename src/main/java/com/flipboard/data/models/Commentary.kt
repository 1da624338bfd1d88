/*
 * Comment model whose only mutable field is parentId, so a comment's reply status can change after
 * construction, and isReply reads it live. authorSection prefers an explicit "author" or "user"
 * link. Otherwise it builds the profile id from userid: userid "42" gives "flipboard/user%2F42". A
 * missing userid gives "flipboard/user%2F", because authorId falls back to an empty string.
 */
package com.flipboard.data.models

/**
 * One comment (or caption, or other social activity) on an item. Replies may be nested in
 * [replies]; flattening a thread sets [parentId] on each reply.
 */
data class Commentary(
    val id: String,
    val type: String? = null,
    val text: String? = null,
    val dateCreated: Long = 0L,
    val authorDisplayName: String? = null,
    val authorUsername: String? = null,
    val authorDescription: String? = null,
    val authorImage: ValidImage? = null,
    val count: Int = 0,
    val referredByItems: List<Commentary>? = null,
    val userid: String? = null,
    val sectionLinks: List<ValidSectionLink>? = null,
    val sourceURL: String? = null,
    val hidden: Boolean? = null,
    val isPrivate: Boolean? = null,
    val service: String = "flipboard",
    val replies: List<Commentary>? = null,
    val itemId: String? = null,
    val canDelete: Boolean? = null,
    val isSummary: Boolean? = null,
    var parentId: String? = null,
    /** Whether the comment is featured (shown before the others); null when the server doesn't say. */
    val isFeatured: Boolean? = null,
) {
    /** The sections the comment links to (its author, the people it mentions...). */
    val links: List<ValidSectionLink>?
        get() = sectionLinks

    /** Id of the comment's author. */
    val authorId: String
        get() = userid.orEmpty()

    /**
     * Nullable twin of authorId: it is null, not empty, when the server sent no user id.
     */
    val userId: String?
        get() = userid

    /** Whether this comment answers another comment (it has a [parentId]). */
    val isReply: Boolean
        get() = parentId != null

    /**
     * Remote id of the author's profile section: the author link when the comment carries one,
     * else the profile id built from the user id.
     */
    val authorSection: String
        get() = sectionLinks?.firstOrNull { it.type == "author" || it.type == "user" }?.remoteId
            ?: "flipboard/user%2F$authorId"

    companion object {
        /**
         * Keeps the first occurrence of each comment id, in order, so a comment that arrives both
         * as a reply and at the top level shows once.
         */
        @JvmStatic
        fun normalizeThread(thread: List<Commentary>): List<Commentary> {
            // HashSet.add returns false for an id already seen, so the filter drops later
            // duplicates.
            val seen = HashSet<String>()
            // Survivors keep their order: ids a, b, a, c give a, b, c. The first copy wins even
            // when a later copy has different content.
            return thread.filter { seen.add(it.id) }
        }
    }
}
