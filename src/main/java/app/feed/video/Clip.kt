/*
 * Clip feed item. Besides its source page, it carries a playable clip URL and an optional title,
 * image and duration; its type is "clip".
 */
package app.feed.video

import com.flipboard.data.models.ValidImage

/**
 * A short video clip the app plays itself from [clipUrl]; [sourceUrl] is the page it comes from.
 */
class Clip<T>(
    core: CoreActionConfig<T>,
    sourceUrl: String,
    val clipUrl: String,
    val title: String?,
    val image: ValidImage?,
    val duration: Long? = null,
) : FeedItem<T>(TYPE, core, sourceUrl) {
    companion object {
        const val TYPE = "clip"
    }
}
