/*
 * Turns a FeedItem into a video entry, preferring a direct stream and falling back to a YouTube
 * link recognized by its URL host.
 */
package flipboard.model

import app.ads2.AuthorSectionLinks
import app.feed.video.Author
import app.feed.video.CoreActionConfig
import app.feed.video.DirectVideo
import app.feed.video.YoutubeVideo
import video.VideoItem

/**
 * This item as a video of the video list: a [DirectVideo] when it has a playable stream
 * (h264URL), else, with [allowWebVideos], a [YoutubeVideo] for a YouTube link. Null when the item
 * is not such a video or lacks an id, a title or its author's link.
 */
fun FeedItem.toVideoItem(allowWebVideos: Boolean): VideoItem<FeedItem>? {
    val itemId = id ?: return null
    val itemTitle = title ?: return null
    val sourceUrl = sourceURL ?: return null
    // An explicit author link wins; otherwise one is built from the item, and with neither the
    // item is rejected.
    val authorLink = authorSectionLink?.toValidSectionLink() ?: AuthorSectionLinks.buildAuthorLink(this) ?: return null
    // The name is authorDisplayName, then the link's display name, then its title, else an empty
    // string.
    val author = Author(authorDisplayName ?: authorLink.displayName ?: authorLink.title ?: "", authorLink)
    val core = CoreActionConfig(itemId, this)
    val image = availableImage?.toValidImage()
    val stream = h264URL
    return when {
        // A duration of 0 or less is passed as null: 0 gives null and 95 gives 95.
        stream != null -> DirectVideo(core, sourceUrl, itemTitle, description, image, author, duration.takeIf { it > 0 }?.toLong(), "video/mp4", stream)
        allowWebVideos && isYoutubeUrl(sourceUrl) -> YoutubeVideo(core, itemTitle, description, image, author, sourceUrl)
        else -> null
    }
}

private fun isYoutubeUrl(url: String): Boolean {
    val host = url.substringAfter("://").substringBefore('/').lowercase()
    return host == "youtu.be" || host == "youtube.com" || host.endsWith(".youtube.com")
}
