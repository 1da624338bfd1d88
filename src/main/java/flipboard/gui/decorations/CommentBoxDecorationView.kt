/*
 * Draws the top edge of a comment box with a triangular notch: a thick line along the top, broken
 * by a gap, and a thinner right triangle under that gap. The stroke uses the theme's primary text
 * color, or the inverted text color after setInverted(true), which also redraws the view.
 */
package flipboard.gui.decorations

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import res.R.color as ColorRes
import res.R.attr as ThemeColorRes
import util.getColorFromRes
import util.getThemeColor

/**
 * A view that draws a triangle on an upper corner to make a comment box look like a comment.
 */
class CommentBoxDecorationView : View {
    private val outerStrokeWidth = 5f
    private val innerStrokeWidth = 2f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()
    private var inverted = false

    fun getInverted(): Boolean = inverted

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        paint.color = getThemeColor(context, ThemeColorRes.text_primary)
        paint.strokeJoin = Paint.Join.MITER
        paint.style = Paint.Style.STROKE
    }

    override fun onDraw(canvas: Canvas) {
        val top = paddingTop.toFloat()
        val bottom = (height - paddingBottom).toFloat()
        val start = paddingLeft.toFloat()
        val end = (width - paddingRight).toFloat()
        // The notch starts at one eighth of the full width and is as wide as the full view height.
        // For a 400 by 20 view with no padding, x1 is 50 and x2 is 70. The top line runs from 0 to
        // 50 and from 70 to 400, and the triangle's corners are (50,0), (50,20) and (70,0).
        val x1 = (width * 0.125).toFloat()
        val x2 = (x1 + height)
        // Stroke widths are raw pixel values, so they do not change with screen density.
        paint.strokeWidth = outerStrokeWidth
        canvas.drawLine(start, top, x1, top, paint)
        canvas.drawLine(x2, top, end, top, paint)
        paint.strokeWidth = innerStrokeWidth
        // The shared Path is reset on every draw so segments from earlier frames are not drawn
        // again.
        path.reset()
        path.moveTo(x1, top)
        path.lineTo(x1, bottom)
        path.moveTo(x1, bottom)
        path.lineTo(x2, top)
        canvas.drawPath(path, paint)
    }

    fun setInverted(inverted: Boolean) {
        this.inverted = inverted
        paint.color = if (inverted) getColorFromRes(context, ColorRes.inverted_text) else getThemeColor(context, ThemeColorRes.text_primary)
        invalidate()
    }
}
