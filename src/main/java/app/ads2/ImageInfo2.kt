/*
 * Adapts an Image model to the ImageInfo contract. Most values are copied from the image once, at
 * construction. buildUrl asks the image again on every call to pick a URL sized for the requested
 * width and height.
 */
package app.ads2

import android.graphics.PointF
import flipboard.model.Image

class ImageInfo2(private val image: Image) : ImageInfo() {

    private val largestUrl: String?
    private val originalWidth: Int
    private val originalHeight: Int
    private val dominantColors: IntArray
    private val focus: PointF?
    private val still: Boolean

    /**
     * These are read once, so any later change to the image shows up only through buildUrl and not
     * through the other getters.
     */
    init {
        largestUrl = image.largestAvailableUrl
        originalWidth = image.original_width
        originalHeight = image.original_height
        dominantColors = image.dominantColors
        focus = image.focus
        still = image.isStill
    }

    /**
     * Asks the image for its best-fitting URL for these dimensions on every call; nothing is
     * cached here.
     */
    override fun buildUrl(width: Int, height: Int): String {
        return image.getBestFitUrl(width, height)
    }

    override fun getColors(): IntArray {
        return dominantColors
    }

    override fun getFocalPoint(): PointF? {
        return focus
    }

    override fun getUrl(): String? {
        return largestUrl
    }

    override fun getWidth(): Int {
        return originalWidth
    }

    override fun getHeight(): Int {
        return originalHeight
    }

    override fun hasAlpha(): Boolean {
        return still
    }
}
