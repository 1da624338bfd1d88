/*
 * Paints a track across the padded width, then the filled bar over its left part, scaled by
 * progress. A progress change redraws only when the clamped value differs.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * A thin horizontal progress bar: [progress] from 0 to 100 fills that share of the width in the
 * bar colour, over a faint track.
 */
class FLProgressBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    View(context, attrs, defStyleAttr) {

    private val trackPaint = Paint().apply { color = 0x33FFFFFF }
    private val barPaint = Paint().apply { color = Color.WHITE }

    /** The progress in percent (0 to 100); values outside are clamped. */
    var progress: Float = 0f
        set(value) {
            val clamped = value.coerceIn(0f, 100f)
            // Comparing the clamped value skips a redraw when, for example, 150 and then 120 both
            // clamp to 100.
            if (field != clamped) {
                field = clamped
                invalidate()
            }
        }

    /** The colour of the filled part. */
    var barColor: Int
        get() = barPaint.color
        set(value) {
            barPaint.color = value
            invalidate()
        }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // 3dp is the height for wrap_content, limited by an AT_MOST size; an exact height
        // overrides it.
        val defaultHeight = (3 * resources.displayMetrics.density).toInt()
        setMeasuredDimension(
            getDefaultSize(suggestedMinimumWidth, widthMeasureSpec),
            resolveSize(defaultHeight, heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        val left = paddingLeft.toFloat()
        val right = (width - paddingRight).toFloat()
        val top = paddingTop.toFloat()
        val bottom = (height - paddingBottom).toFloat()
        canvas.drawRect(left, top, right, bottom, trackPaint)
        // Example: 200 pixels between the paddings at progress 40 fill 200 * 40 / 100 = 80 pixels
        // from the left.
        canvas.drawRect(left, top, left + (right - left) * progress / 100f, bottom, barPaint)
    }
}
