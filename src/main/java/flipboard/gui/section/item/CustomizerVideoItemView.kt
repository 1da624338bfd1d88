/*
 * Shows a curator video through PageItemView and labels it as video.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import flipboard.model.FeedItem
import flipboard.service.Section

/** A video whose curator gave it its own video address (not a YouTube video). */
class CustomizerVideoItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : PageItemView(context, attrs) {
    override fun bindFeedItem(section: Section?, item: FeedItem) {
        super.bindFeedItem(section, item)
        // The label is the same fixed string for every item, whatever the video's length.
        setLabel(resources.getString(res.R.string.video_label))
        // The curator's video address is kept on the view so a tap can play it.
        setTag(res.R.id.image_view, item.customizerVideoUrl)
    }
}
