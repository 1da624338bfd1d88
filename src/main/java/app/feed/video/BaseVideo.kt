/*
 * Shared base for video feed items, created with the type "video". The private author object
 * supplies the name and section link that Attributed exposes.
 */
package app.feed.video

import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink

abstract class BaseVideo<T>(
    core: CoreActionConfig<T>,
    sourceUrl: String,
    val title: String,
    val description: String?,
    val image: ValidImage?,
    private val author: Author,
    val duration: Long? = null,
) : FeedItem<T>("video", core, sourceUrl), Attributed {
    override val authorName: String
        get() = author.name
    override val sectionLink: ValidSectionLink
        get() = author.sectionLink

    /** The link to the author's section (same as [sectionLink]). */
    val link: ValidSectionLink
        get() = sectionLink
}
