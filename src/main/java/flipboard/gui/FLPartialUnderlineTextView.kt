/*
 * Draws an underline after the normal text drawing, one rectangle for each laid-out line the
 * character range touches, in the current text colour.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.widget.TextView

/**
 * A text view that underlines only part of its text: the characters from
 * [setUnderlineLowerBound] (inclusive) to [setUnderlineUpperBound] (exclusive), across lines when
 * the part wraps. Nothing is underlined until both bounds are set.
 */
class FLPartialUnderlineTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : TextView(context, attrs, defStyleAttr) {

    private var lowerBound = -1
    private var upperBound = -1

    private val underlinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }

    fun setUnderlineLowerBound(index: Int) {
        lowerBound = index
        invalidate()
    }

    fun setUnderlineUpperBound(index: Int) {
        upperBound = index
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val textLayout = layout ?: return
        val length = text.length
        // Nothing is drawn before layout, while either bound is unset (-1), when the range is
        // empty, or when it starts past the end of the text.
        if (lowerBound < 0 || upperBound <= lowerBound || lowerBound >= length) {
            return
        }
        // An upper bound past the text is cut to the text length.
        val end = minOf(upperBound, length)
        val thickness = maxOf(1f, resources.displayMetrics.density * 1.5f)
        underlinePaint.color = currentTextColor
        val firstLine = textLayout.getLineForOffset(lowerBound)
        val lastLine = textLayout.getLineForOffset(end)
        for (line in firstLine..lastLine) {
            val lineStart = maxOf(lowerBound, textLayout.getLineStart(line))
            val lineEnd = minOf(end, textLayout.getLineEnd(line))
            if (lineEnd <= lineStart) {
                continue
            }
            val x1 = textLayout.getPrimaryHorizontal(lineStart)
            // At the line's end, the line's right edge is used, because the position of that
            // offset belongs to the next line.
            val x2 = if (lineEnd == textLayout.getLineEnd(line)) textLayout.getLineRight(line) else textLayout.getPrimaryHorizontal(lineEnd)
            val y = textLayout.getLineBaseline(line) + thickness * 2
            // min and max keep left below right in right-to-left text; the paddings turn layout
            // coordinates into view coordinates.
            val left = compoundPaddingLeft + minOf(x1, x2)
            val right = compoundPaddingLeft + maxOf(x1, x2)
            val top = extendedPaddingTop + y
            canvas.drawRect(left, top, right, top + thickness, underlinePaint)
        }
    }
}
