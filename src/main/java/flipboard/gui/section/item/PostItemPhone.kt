/*
 * Extends the common bind for a phone post with flags the caller sets: full-bleed permission or
 * force, gallery, topic tag and autoplay. bindFeedItem reads them after the base has filled the
 * texts. Because show skips binding the same item twice, most flags take effect only at the next
 * bind.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * A post on the phone layout: its image, title, excerpt and source. A gallery post shows how many
 * images it has; a full-bleed post lays its text over the image.
 */
class PostItemPhone @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : PageItemView(context, attrs) {
    private var allowAutoPlay = false
    private var canFullBleed = false
    private var mustFullBleed = false
    private var isGalleryPost = false
    private var canShowTopicTag = true

    /** Whether the post's inline video may start playing by itself. */
    fun setAllowAutoPlay(allow: Boolean) {
        allowAutoPlay = allow
    }

    /** Whether the post may go full bleed when its image suits the area. */
    fun setCanFullBleed(canFullBleed: Boolean) {
        this.canFullBleed = canFullBleed
    }

    fun setMustFullBleed(mustFullBleed: Boolean) {
        this.mustFullBleed = mustFullBleed
        // Applies at once without waiting for a bind, and bindFeedItem then leaves the choice
        // alone.
        setIsFullBleed(mustFullBleed)
    }

    fun setIsGalleryPost(gallery: Boolean) {
        isGalleryPost = gallery
    }

    fun setCanShowTopicTag(canShow: Boolean) {
        canShowTopicTag = canShow
    }

    override fun bindFeedItem(section: Section?, item: FeedItem) {
        super.bindFeedItem(section, item)
        // Goes full bleed only when allowed and not already forced, with an image and no stripped
        // excerpt, so the text over the image stays short.
        if (!mustFullBleed && canFullBleed && item.availableImage != null && item.strippedExcerptText.isNullOrBlank()) {
            setIsFullBleed(true)
        }
        val topic = if (canShowTopicTag) item.relatedTopicTags?.firstOrNull() else null
        // Label priority: the image count for a gallery, then the first related topic tag, then a
        // video label when autoplay is on and the item has an inline H.264 video. If none applies,
        // the label is hidden.
        setLabel(
            when {
                // The count is both the plural selector and the number shown, so 5 picks the
                // plural form and prints 5.
                isGalleryPost -> resources.getQuantityString(res.R.plurals.image_count, item.imageCount, item.imageCount)
                topic != null -> topic
                allowAutoPlay && item.inlineH264VideoItem != null -> resources.getString(res.R.string.video_label)
                else -> null
            }
        )
    }
}
