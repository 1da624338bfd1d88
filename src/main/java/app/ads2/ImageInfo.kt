package app.ads2

import android.graphics.PointF

/**
 * Image with its URL, size, colors and focal point, and a sized URL builder.
 */
sealed class ImageInfo {
    /**
     * Subclasses give the source URL. buildUrl gives a URL for a requested size.
     */
    abstract fun getUrl(): String?

    abstract fun getColors(): IntArray?

    abstract fun getFocalPoint(): PointF?

    abstract fun getWidth(): Int

    abstract fun getHeight(): Int

    abstract fun buildUrl(width: Int, height: Int): String

    abstract fun hasAlpha(): Boolean
}
