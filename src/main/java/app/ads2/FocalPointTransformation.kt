/*
 * Picasso transformation that picks a scale covering the target, cuts a source region of the
 * target's aspect ratio around the focal point, and scales that region to the target size in a
 * single createBitmap.
 */
package app.ads2

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.PointF
import com.squareup.picasso.Transformation
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Scales the image to cover [width] x [height] and crops it so that the [focalPoint] (fractions of
 * the image's width and height) stays as close to the middle as the image allows.
 */
class FocalPointTransformation(
    private val width: Int,
    private val height: Int,
    private val focalPoint: PointF,
) : Transformation {
    override fun transform(source: Bitmap): Bitmap {
        // The larger ratio makes both sides cover the target: a 1000x500 source for a 200x200
        // target gives max(0.2, 0.4) = 0.4.
        val scale = max(width.toFloat() / source.width, height.toFloat() / source.height)
        // the part of the source that ends up in the target
        val cropWidth = (width / scale).roundToInt().coerceIn(1, source.width)
        // With a scale of 0.4, the crop is 500x500 source pixels, clamped to at least 1 and at
        // most the source size.
        val cropHeight = (height / scale).roundToInt().coerceIn(1, source.height)
        // A focal x of 0.9 gives 900 - 250 = 650, which is clamped to 500 so the crop stays inside
        // the image.
        val left = (focalPoint.x * source.width - cropWidth / 2f).roundToInt().coerceIn(0, source.width - cropWidth)
        val top = (focalPoint.y * source.height - cropHeight / 2f).roundToInt().coerceIn(0, source.height - cropHeight)
        val matrix = Matrix().apply {
            // 200/500 = 0.4 brings the crop down to the target size.
            val targetScale = minOf(width.toFloat() / cropWidth, height.toFloat() / cropHeight)
            setScale(targetScale, targetScale)
        }
        val result = Bitmap.createBitmap(source, left, top, cropWidth, cropHeight, matrix, true)
        // createBitmap may return the source itself when nothing changes, and that bitmap must not
        // be recycled.
        if (result !== source) {
            source.recycle()
        }
        return result
    }

    /**
     * Every parameter is part of the key, so Picasso caches different crops separately.
     */
    override fun key(): String = "focalPoint($width,$height,${focalPoint.x},${focalPoint.y})"
}
