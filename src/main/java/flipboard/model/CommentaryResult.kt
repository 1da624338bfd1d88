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
        /** For a section: how many users follow it. */
        var subscribersCount: Int = 0,
        var commentary: List<T>? = null,
        var profileMetrics: List<Metric>? = null,
    ) {
        /**
         * The likes to show; in special feeds ([isSpecialKind]) counts are not shown, so 0.
         */
        fun likeCount(isSpecialKind: Boolean): Int = if (isSpecialKind) 0 else likeCount

        /**
         * The shares (flips) to show; in special feeds ([isSpecialKind]) counts are not shown, so 0.
         */
        fun shareCount(isSpecialKind: Boolean): Int = if (isSpecialKind) 0 else shareCount

        /** The item this activity belongs to, once matched to it on the client; never sent. */
        @Transient
        var item: T? = null

        /**
         * How many users liked the object, as counted for a section of [feedType]: every section
         * kind shows the same like total.
         */
        fun likeCount(feedType: String?): Int = likeCount

        /** How many times the object was flipped or shared, as counted for a section of [feedType]. */
        fun shareCount(feedType: String?): Int = shareCount

        /** How many users liked the object. */
        fun likeCount(): Int = likeCount

        /** How many comments the object has. */
        fun commentCount(): Int = commentCount

        /** How many times the object was flipped or shared. */
        fun shareCount(): Int = shareCount
    }
}
