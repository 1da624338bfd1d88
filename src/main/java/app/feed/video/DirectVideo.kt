/*
 * A video item played from a direct URL, with an optional MIME type and duration.
 */
package app.feed.video

import com.flipboard.data.models.ValidImage

class DirectVideo<T>(
    core: CoreActionConfig<T>,
    sourceUrl: String,
    title: String,
    description: String?,
    image: ValidImage?,
    author: Author,
    duration: Long?,
    val mimeType: String?,
    val videoUrl: String
) :
    BaseVideo<T>(core, sourceUrl, title, description, image, author, duration)
