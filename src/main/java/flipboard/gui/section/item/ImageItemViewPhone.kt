/*
 * Binds an image item for the phone layout, showing its caption as the title and never an excerpt.
 * It also decides whether an image may fill a given area. canFullBleed reads only the item's image
 * size and the whole screen's pixel size, so a caller can ask before any view exists.
 */
package flipboard.gui.section.item

import android.content.Context
import android.content.res.Resources
import android.util.AttributeSet
import flipboard.model.FeedItem
import flipboard.service.Section

/** An image item on the phone layout: the image, full bleed when it suits the area, with its caption. */
class ImageItemViewPhone @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : PageItemView(context, attrs) {
    override fun bindFeedItem(section: Section?, item: FeedItem) {
        super.bindFeedItem(section, item)
        // The caption comes first, then the stripped title, then the raw title; a blank result
        // hides the title line.
        setTitle(item.captionText ?: item.strippedTitle ?: item.title)
        // The base bind may have shown an excerpt, so it is hidden again here.
        excerptView.visibility = GONE
    }

    companion object {
        /**
         * Whether [item]'s image can fill an area of [areaWidth] x [areaHeight] (fractions of the
         * screen): big enough and close enough in shape that cropping loses little.
         */
        @JvmStatic
        fun canFullBleed(item: FeedItem, areaWidth: Float, areaHeight: Float): Boolean {
            val image = item.availableImage ?: return false
            if (image.original_width <= 0 || image.original_height <= 0) return false
            val metrics = Resources.getSystem().displayMetrics
            // Both shapes are width over height in pixels, and maxOf keeps a zero area height from
            // dividing by zero. Example on a 1080x1920 screen with an area of 1 x 0.5: 1080/960 =
            // 1.125. A 1200x800 image has 1.5, so the mismatch is max(0.75, 1.333) = 1.333, which
            // is within 1.5.
            val areaAspect = (areaWidth * metrics.widthPixels) / maxOf(1f, areaHeight * metrics.heightPixels)
            val imageAspect = image.original_width.toFloat() / image.original_height
            val mismatch = maxOf(areaAspect / imageAspect, imageAspect / areaAspect)
            // The image must also be at least half the area's pixel width, e.g. 540 for a
            // full-width area on a 1080 px screen, so the 1200 px image above passes.
            return mismatch <= 1.5f && image.original_width >= areaWidth * metrics.widthPixels / 2
        }
    }
}
