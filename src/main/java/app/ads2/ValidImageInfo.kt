/*
 * ImageInfo backed by a ValidImage. The constructor stores the URL, size, colors, focal point and
 * alpha flag in fields, and only buildUrl calls back into the image.
 */
package app.ads2

import android.graphics.PointF
import com.flipboard.data.models.ValidImage
import util.BrowserLauncher

class ValidImageInfo(image: ValidImage) : ImageInfo() {
    private val width: Int
    private val height: Int

    private val image: ValidImage
    private val url: String
    private val colors: IntArray?
    private val focalPoint: PointF?
    private val hasAlpha: Boolean

    init {
        this.image = image

        url = image.url
        height = image.height
        width = image.width
        colors = image.colors
        focalPoint = image.focalPoint
        hasAlpha = image.hasAlpha
    }

    override fun buildUrl(width: Int, height: Int): String {
        // Along with the requested size, passes the x and y dpi from the shared display metrics,
        // so the image's URL builder also receives the screen density on each axis.
        return image.buildUrl(width, height, BrowserLauncher.displayMetrics.xdpi, BrowserLauncher.displayMetrics.ydpi)
    }

    override fun getColors(): IntArray? = colors

    override fun getFocalPoint(): PointF? = focalPoint

    override fun getUrl(): String = url

    override fun getWidth(): Int = width

    override fun getHeight(): Int = height

    override fun hasAlpha(): Boolean {
        return hasAlpha
    }
}
