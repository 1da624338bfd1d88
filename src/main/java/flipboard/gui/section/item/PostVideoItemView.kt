/*
 * A post view that is made full bleed in its constructor. It hides the source line on a cover page
 * and labels playable items as video when autoplay is allowed. Both flags are read at bind time,
 * so they must be set before the item is bound.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * A post or video on the home-carousel page of the phone layout: the image fills the area with the
 * text over it. On a favorite's cover page the source line is left out.
 */
class PostVideoItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : PageItemView(context, attrs) {
    private var allowAutoPlay = false
    private var homeCarouselCover = false

    init {
        // Gives white text on a dark backing, since the image fills the view.
        setIsFullBleed(true)
    }

    fun setAllowAutoPlay(allow: Boolean) {
        allowAutoPlay = allow
    }

    fun setHomeCarouselCover(cover: Boolean) {
        homeCarouselCover = cover
    }

    override fun bindFeedItem(section: Section?, item: FeedItem) {
        super.bindFeedItem(section, item)
        if (homeCarouselCover) {
            // Hidden only after the base bind has shown it.
            attributionView.visibility = GONE
        }
        // An item counts as playable if it is a video or carries an inline H.264 video.
        val playable = item.isVideo || item.inlineH264VideoItem != null
        setLabel(if (playable && allowAutoPlay) resources.getString(res.R.string.video_label) else null)
    }
}
