/*
 * Feed item for upcoming content. startTime and image may be null, and its type is "comingUp".
 */
package app.feed.video

import com.flipboard.data.models.ValidImage

/**
 * A preview of content that starts later (e.g. a live event), with its start time in milliseconds.
 */
class ComingUpItem<T>(
    core: CoreActionConfig<T>,
    sourceUrl: String,
    val title: String?,
    val startTime: Long?,
    val image: ValidImage?,
) : FeedItem<T>(TYPE, core, sourceUrl) {
    companion object {
        const val TYPE = "comingUp"
    }
}
