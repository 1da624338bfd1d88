package flipboard.app.flipping

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.annotation.ColorInt

/**
 * Renders views into bitmaps (for flip animations and screenshots).
 */
object FlipUtil {

    /** A rendered picture of a view; give it back with [release] when done. */
    class Screenshot(val bitmap: Bitmap)

    /** Draws views over the [backgroundColor], so transparent parts come out opaque. */
    class Renderer(val context: Context, @ColorInt val backgroundColor: Int) {

        /** The view as it is drawn now, or null when it has no size yet. */
        fun capture(view: View): Screenshot? {
            val width = view.width
            val height = view.height
            if (width <= 0 || height <= 0) return null
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            canvas.drawColor(backgroundColor)
            view.draw(canvas)
            return Screenshot(bitmap)
        }
    }

    @JvmStatic
    fun renderer(context: Context, @ColorInt backgroundColor: Int): Renderer = Renderer(context, backgroundColor)

    /** Frees the memory of [screenshot]'s bitmap. */
    @JvmStatic
    fun release(screenshot: Screenshot) {
        if (!screenshot.bitmap.isRecycled) screenshot.bitmap.recycle()
    }
}
