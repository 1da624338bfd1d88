package flipboard.gui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.widget.TextView

/**
 * A topic shown as a rounded tag ("#Technology"). With touch scaling on, the tag shrinks a little
 * while pressed.
 */
class TopicTagView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : TextView(context, attrs, defStyleAttr) {

    private var touchScalingEnabled = false

    init {
        gravity = Gravity.CENTER
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        if (background == null) {
            val density = resources.displayMetrics.density
            background = GradientDrawable().apply {
                cornerRadius = 16 * density
                setStroke(maxOf(1, density.toInt()), 0xFFBDBDBD.toInt())
            }
            val horizontal = (12 * density).toInt()
            val vertical = (6 * density).toInt()
            setPadding(horizontal, vertical, horizontal, vertical)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        }
    }

    /** Shows [title] as the tag's text; a null title clears it. */
    fun setTopicText(title: String?) {
        text = title ?: ""
    }

    fun setTouchScalingEnabled(enabled: Boolean) {
        touchScalingEnabled = enabled
        if (!enabled) {
            scaleX = 1f
            scaleY = 1f
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (touchScalingEnabled && isEnabled) {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> animate().scaleX(PRESSED_SCALE).scaleY(PRESSED_SCALE).setDuration(SCALE_DURATION_MS).start()
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> animate().scaleX(1f).scaleY(1f).setDuration(SCALE_DURATION_MS).start()
            }
        }
        return super.onTouchEvent(event)
    }

    private companion object {
        const val PRESSED_SCALE = 0.92f
        const val SCALE_DURATION_MS = 100L
    }
}
