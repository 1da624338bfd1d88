package app.commentary

/**
 * The item a comment screen is about. [threadId] is the social id its comments hang on;
 * [itemId] and [remoteId] identify the item and the section it is shown in; [itemRemoteId] is the
 * item's own remote id when it has one; [service] is the service its comments are written with;
 * [isPaginated] when the thread is loaded a page at a time; [attribution] the caption shown with
 * it. [navFrom], [method] and [filter] are reported with the comment's usage events (where the
 * screen was opened from, where the comment was written from, and the feed filter in force).
 */
data class CommentItem(
    val threadId: String,
    val itemId: String,
    val remoteId: String,
    val service: String,
    val itemRemoteId: String? = null,
    val isPaginated: Boolean = false,
    val attribution: Attribution? = null,
    val navFrom: String? = null,
    val method: String? = null,
    val filter: String? = null,
)
