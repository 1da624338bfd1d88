/*
 * A Picasso transformation that strokes a rectangle just inside the bitmap's edges, drawing on the
 * input itself when it is mutable.
 */
package app.ads2

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import com.squareup.picasso.Transformation

/**
 * Draws a border of [borderThickness] pixels in [borderColor] inside the edges of the image. A
 * zero thickness leaves the image as it is.
 */
class BorderTransformation(private val borderThickness: Int, private val borderColor: Int) : Transformation {
    override fun transform(source: Bitmap): Bitmap {
        if (borderThickness <= 0) {
            return source
        }
        // Picasso requires the input to be recycled when a different bitmap is returned; the copy
        // is mutable so the canvas can draw on it, and a null config falls back to ARGB_8888.
        val result = if (source.isMutable) source else source.copy(source.config ?: Bitmap.Config.ARGB_8888, true).also {
            source.recycle()
        }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            color = borderColor
            strokeWidth = borderThickness.toFloat()
        }
        // A stroke is centred on its path, so insetting by half keeps it inside: thickness 4 on a
        // 100 by 100 image draws at 2 to 98 and covers pixels 0 to 4.
        val half = borderThickness / 2f
        Canvas(result).drawRect(half, half, result.width - half, result.height - half, paint)
        return result
    }

    /**
     * The key holds both settings, so Picasso caches each border variant apart.
     */
    override fun key(): String = "border($borderThickness,$borderColor)"
}
