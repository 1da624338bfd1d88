package app.commentary

/**
 * What a comment is about: [id] is the object commented on (its social activity id, or the id of
 * the comment replied to), [socialId] the item's social id and [itemId] the item's id; [parentId]
 * the comment being replied to, if any. [method] and [filter] are reported with the comment's
 * usage event (where the comment was written from, and the feed filter in force).
 */
data class CommentTarget(
    val id: String,
    val socialId: String?,
    val itemId: String?,
    val parentId: String? = null,
    val method: String? = null,
    val filter: String? = null,
)
