package flipboard.model

/**
 * The author a sponsored section is presented by.
 */
data class Author(
    var authorDisplayName: String? = null,
    var authorUsername: String? = null,
    var authorImage: Image? = null,
    var authorURL: String? = null,
)
