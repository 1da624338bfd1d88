/*
 * Video feed item with an optional title, image and duration; its type is "video". Unlike Clip, it
 * has no URL of its own to play.
 */
package app.feed.video

import com.flipboard.data.models.ValidImage

/**
 * A video shown on its web page [sourceUrl] (played there, not by the app's player).
 */
class Video<T>(
    core: CoreActionConfig<T>,
    sourceUrl: String,
    val title: String?,
    val image: ValidImage?,
    val duration: Long? = null,
) : FeedItem<T>(TYPE, core, sourceUrl) {
    companion object {
        const val TYPE = "video"
    }
}
