/*
 * A video item whose YouTube URL also serves as its source URL; its duration stays unset.
 */
package app.feed.video

import com.flipboard.data.models.ValidImage

class YoutubeVideo<T>(
    core: CoreActionConfig<T>,
    title: String,
    description: String?,
    image: ValidImage?,
    author: Author,
    youtubeUrl: String
) : BaseVideo<T>(
    core,
    youtubeUrl,
    title,
    description,
    image,
    author
)
