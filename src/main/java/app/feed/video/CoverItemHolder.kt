/*
 * Section cover valid item with no web page of its own, so it extends ValidItem rather than
 * FeedItem. All its texts, both images and the section link are optional.
 */
package app.feed.video

import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink

/**
 * The cover of a section: its title, texts, images and the link to the section.
 */
class CoverItemHolder<T>(
    core: CoreActionConfig<T>,
    val title: String?,
    val description: String?,
    val text: String?,
    val subtitle: String?,
    val caption: String?,
    val image: ValidImage?,
    val thumbnail: ValidImage?,
    val sectionLink: ValidSectionLink?
) : ValidItem<T>(TYPE, core) {
    /** The remote id of the section this cover belongs to; null without a section link. */
    val sectionRemoteId: String?
        get() = sectionLink?.remoteId

    companion object {
        const val TYPE = "sectionCover"
    }
}
