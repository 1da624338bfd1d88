package flipboard.io

import flipboard.model.FeedSection

/**
 * The favorites as stored on the device: the favorite sections ([value]), the sections the user
 * opted out of, and the server's version of the list they came with.
 */
data class FavoritesWithVersion(
    val value: List<FeedSection>?,
    val optOut: List<FeedSection>?,
    val version: Int,
)
