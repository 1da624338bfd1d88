package app.feed.video

/**
 * A user that can be mentioned in a comment or flip, as found by a profile search.
 */
data class Mention(
    val id: String,
    val username: String,
    val displayName: String,
    val avatarUrl: String?,
    val imageUrl: String?,
    val url: String?,
) {
    /** How the mention reads in the text it is placed in: "@" and the username. */
    val text: String
        get() = "@$username"
}
