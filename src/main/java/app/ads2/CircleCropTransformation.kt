/*
 * Picasso transformation that cuts a centred square out of the bitmap and paints it through a
 * clamped shader as an anti-aliased circle on a new transparent bitmap, recycling the inputs it no
 * longer needs.
 */
package app.ads2

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import com.squareup.picasso.Transformation

/**
 * Crops the image to the largest circle centred in it (the corners become transparent), as for
 * avatars.
 */
class CircleCropTransformation : Transformation {
    override fun transform(source: Bitmap): Bitmap {
        val size = minOf(source.width, source.height)
        // The square sits in the middle of the longer side: a 300x200 source gives size 200, x 50,
        // y 0.
        val x = (source.width - size) / 2
        val y = (source.height - size) / 2
        val square = Bitmap.createBitmap(source, x, y, size, size)
        val result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        }
        val radius = size / 2f
        Canvas(result).drawCircle(radius, radius, radius, paint)
        // When the square covers the whole source, createBitmap can return the source itself, so
        // it is recycled only once.
        if (square !== source) {
            square.recycle()
        }
        source.recycle()
        return result
    }

    /**
     * The output depends on nothing but the input, so a constant cache key is enough.
     */
    override fun key(): String = "circleCrop"
}
