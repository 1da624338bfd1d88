/*
 * Shows an audio item through PageItemView and labels it with its length, or with a generic audio
 * label when the length is unknown.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import flipboard.model.FeedItem
import flipboard.service.Section

/** An audio item (a podcast episode...): its art, title and length. */
class AudioView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : PageItemView(context, attrs) {
    private var showImage = true

    /**
     * The base view asks this property, so configure decides whether the art is shown.
     */
    override val showsImage: Boolean
        get() = showImage

    /** Whether the art is shown and whether it may fill the area. */
    fun configure(showImage: Boolean, fullBleed: Boolean) {
        this.showImage = showImage
        setIsFullBleed(fullBleed)
    }

    override fun bindFeedItem(section: Section?, item: FeedItem) {
        super.bindFeedItem(section, item)
        val seconds = item.duration
        // duration is in seconds, so 125 is shown as "02:05"; zero or less falls back to the audio
        // label.
        setLabel(if (seconds > 0) android.text.format.DateUtils.formatElapsedTime(seconds.toLong()) else resources.getString(res.R.string.audio_label))
    }
}
