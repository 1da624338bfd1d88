package flipboard.model

/**
 * The social activity (likes, comments, shares, profile metrics) the server returns for a list
 * of activity ids, one [Item] per id.
 */
class CommentaryResult<T>(
    val items: List<Item<T>> = emptyList()
) {
    /**
     * The activity of one object. [ttl] is how long, in seconds, the data may be reused before it
     * is fetched again. [commentary] holds the comments and other social items.
     */
    class Item<T>(
        val id: String = "",
        var ttl: Long = 0L,
        var commentCount: Int = 0,
        var likeCount: Int = 0,
        var shareCount: Int = 0,
        var commentary: List<T>? = null,
        var profileMetrics: List<Metric>? = null,
    ) {
        /** The item this activity belongs to, once matched to it on the client; never sent. */
        @Transient
        var item: T? = null
    }
}
