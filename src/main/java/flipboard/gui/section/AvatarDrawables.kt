package flipboard.gui.section

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import flipboard.model.FeedItem
import flipboard.model.Image

/**
 * Picks and builds the images that stand for items, authors and sections.
 */
object AvatarDrawables {
    /**
     * The image to show for [item]: its own (or its referred item's) image, else the first image
     * among its group items; null when none has one.
     */
    @JvmStatic
    fun findItemImage(item: FeedItem): Image? =
        item.availableImage ?: item.items?.firstNotNullOfOrNull { it.availableImage }

    private val AVATAR_COLORS = intArrayOf(
        0xFFE53935.toInt(), 0xFF8E24AA.toInt(), 0xFF3949AB.toInt(), 0xFF039BE5.toInt(),
        0xFF00897B.toInt(), 0xFF7CB342.toInt(), 0xFFFB8C00.toInt(), 0xFF6D4C41.toInt()
    )

    /**
     * The avatar shown for someone without an image: a round badge of [sizePx] pixels with the
     * first letter of [name], its colour picked from the name (grey with no letter when there is
     * no name).
     */
    @JvmStatic
    fun defaultAvatar(context: Context, name: String?, sizePx: Int): Drawable {
        val size = sizePx.coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val initial = name?.trim()?.firstOrNull { it.isLetterOrDigit() }?.uppercaseChar()
        val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = if (initial == null) Color.LTGRAY else AVATAR_COLORS[Math.floorMod(name.hashCode(), AVATAR_COLORS.size)]
        }
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, circlePaint)
        if (initial != null) {
            val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE
                textSize = size * 0.5f
                textAlign = Paint.Align.CENTER
            }
            val baseline = size / 2f - (textPaint.descent() + textPaint.ascent()) / 2f
            canvas.drawText(initial.toString(), size / 2f, baseline, textPaint)
        }
        return BitmapDrawable(context.resources, bitmap)
    }
}
