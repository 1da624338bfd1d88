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
import flipboard.service.Section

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

    /**
     * A title for [item] in names and descriptions: its title, else its text, else [fallback];
     * characters not allowed in file names are replaced and the result is kept short.
     */
    /** The title shown for [item] on a tile: its title, else its text; null when it has neither. */
    @JvmStatic
    fun itemTitle(item: FeedItem): String? =
        item.title?.takeIf { it.isNotBlank() } ?: item.text?.takeIf { it.isNotBlank() }

    @JvmStatic
    fun getItemTitle(item: FeedItem, fallback: String): String {
        val title = item.title?.takeIf { it.isNotBlank() } ?: item.text?.takeIf { it.isNotBlank() } ?: fallback
        return title.trim().replace(Regex("[\\\\/:*?\"<>|\\s]+"), " ").trim().take(64).ifEmpty { fallback }
    }

    /**
     * The names shown as a magazine's byline: the author of [item] (its owner) first, then the
     * contributors loaded for [section], each name once.
     */
    @JvmStatic
    fun getContributorsList(section: Section, item: FeedItem): List<String> {
        val names = LinkedHashSet<String>()
        item.authorDisplayName?.takeIf { it.isNotBlank() }?.let { names.add(it) }
        section.contributors?.forEach { contributor ->
            contributor.authorDisplayName?.takeIf { it.isNotBlank() }?.let { names.add(it) }
        }
        return names.toList()
    }

    private val AVATAR_COLORS = intArrayOf(
        0xFFE53935.toInt(), 0xFF8E24AA.toInt(), 0xFF3949AB.toInt(), 0xFF039BE5.toInt(),
        0xFF00897B.toInt(), 0xFF7CB342.toInt(), 0xFFFB8C00.toInt(), 0xFF6D4C41.toInt()
    )

    /** A member or follower count in short form, e.g. 1200 -> "1.2K" (see [util.formatCount]). */
    @JvmStatic
    fun formatCount(count: Int): String = util.formatCount(count)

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

    /**
     * Shows the avatar at [url] in [mediaView], cropped to a circle, at [width] x [height] px. A
     * round badge in [placeholderColor] (with [name]'s initial when given) stands in while it loads
     * and when there is no URL.
     */
    @JvmStatic
    fun loadAvatar(
        context: Context,
        name: String?,
        url: String?,
        mediaView: flipboard.gui.FLMediaView,
        width: Int,
        height: Int,
        placeholderColor: Int
    ) {
        val placeholder = coloredAvatar(context, name, maxOf(width, height), placeholderColor)
        mediaView.setImageSize(width, height)
        if (url.isNullOrEmpty()) {
            mediaView.setDrawable(placeholder)
        } else {
            app.ads2.ImageManager.with(context).circleCrop().placeholder(placeholder).load(url).loadInto(mediaView)
        }
    }

    private fun coloredAvatar(context: Context, name: String?, sizePx: Int, color: Int): Drawable {
        val size = sizePx.coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color })
        val initial = name?.trim()?.firstOrNull { it.isLetterOrDigit() }?.uppercaseChar()
        if (initial != null) {
            val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.color = Color.WHITE
                textSize = size * 0.5f
                textAlign = Paint.Align.CENTER
            }
            val baseline = size / 2f - (textPaint.descent() + textPaint.ascent()) / 2f
            canvas.drawText(initial.toString(), size / 2f, baseline, textPaint)
        }
        return BitmapDrawable(context.resources, bitmap)
    }
}
