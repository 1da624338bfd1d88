package flipboard.gui.section

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import res.R.color as ColorRes
import res.R.dimen as DimenRes
import res.R.drawable as DrawableRes
import util.getColorFromRes

/**
 * A badge for showing the nature of an engagement.
 *
 *
 * The badge has a colored background according to its type and is
 * decorated with a symbol that reinforces said type inside.
 */
class AttributionBadgeView : AppCompatImageView {

    /**
     * Each type pairs an icon with a background color; only TWEET uses a different background.
     */
    enum class AttributionType(val iconResId: Int, val colorResId: Int) {
        ADD(DrawableRes.attribution_add_icon, ColorRes.attribution_badge_background),
        COMMENT(DrawableRes.attribution_comment_icon, ColorRes.attribution_badge_background),
        LIKE(DrawableRes.attribution_like_icon, ColorRes.attribution_badge_background),
        TWEET(DrawableRes.attribution_tweet_icon, ColorRes.attribution_badge_tweet_background)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        strokePaint = Paint().apply {
            color = Color.WHITE
            style = Paint.Style.STROKE
            strokeWidth = resources.getDimensionPixelSize(DimenRes.attribution_badge_stroke_width).toFloat()
            isAntiAlias = true
        }
        fillPaint = Paint().apply {
            style = Paint.Style.FILL
            isAntiAlias = true
        }
    }

    /**
     * The strokePaint tied to the outside of the view.
     */
    private val strokePaint: Paint

    /**
     * The fillPaint for drawing the background.
     */
    private val fillPaint: Paint

    override fun onDraw(canvas: Canvas) {
        val centerX = width / 2.0f
        val centerY = height / 2.0f
        // The stroke is centered on the circle's edge, so half its width is taken from each side
        // to keep it inside the view. For example, a 48px view with a 4px stroke gives radius 22,
        // and the outer edge lands at 24.
        val radius = (Math.min(width, height) - strokePaint.strokeWidth) / 2.0f
        // Fill first, then the stroke ring, then super draws the icon on top of both.
        canvas.drawCircle(centerX, centerY, radius, fillPaint)
        canvas.drawCircle(centerX, centerY, radius, strokePaint)
        super.onDraw(canvas)
    }

    /** The kind of action the badge shows; null until one is set. */
    var attribution: AttributionType? = null
        @JvmName("currentAttribution") get
        @JvmName("assignAttribution") set(value) {
            field = value
            if (value != null) showAttribution(value)
        }

    fun setAttribution(type: AttributionType) {
        attribution = type
    }

    private fun showAttribution(type: AttributionType) {
        setImageResource(type.iconResId)
        // The fill color takes effect on the next onDraw.
        fillPaint.color = getColorFromRes(context, type.colorResId)
    }
}
