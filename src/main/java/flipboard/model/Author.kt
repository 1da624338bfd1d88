package flipboard.model

/**
 * The author a sponsored section is presented by.
 */
data class Author(
    var authorDisplayName: String? = null,
    var authorUsername: String? = null,
    var authorImage: Image? = null,
    var authorURL: String? = null,
    /** The account id of the author (the owner, for a magazine). */
    var userid: String? = null,
)
