/*
 * Binds a video item as a page item and labels it with the video string; its setters store an
 * autoplay flag and a usage tracker on the view.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.model.FeedItem
import flipboard.service.Section

/** A video item with an H.264 stream: its still with the title; the first on a page may play by itself. */
class VideoItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : PageItemView(context, attrs) {
    private var allowAutoPlay = false
    private var usageTracker: SectionViewUsageTracker? = null

    fun setSectionViewUsageTracker(tracker: SectionViewUsageTracker?) {
        usageTracker = tracker
    }

    fun setAllowAutoPlay(allow: Boolean) {
        allowAutoPlay = allow
    }

    override fun bindFeedItem(section: Section?, item: FeedItem) {
        super.bindFeedItem(section, item)
        // Set after the base binding, so it replaces any label that binding put there.
        setLabel(resources.getString(res.R.string.video_label))
    }
}
