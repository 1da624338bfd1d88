package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A tooltip bubble: a message and an optional button, laid out along [orientation] (VERTICAL puts
 * the button under the message, HORIZONTAL beside it).
 */
class TooltipView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    enum class Orientation { VERTICAL, HORIZONTAL }

    val messageView = TextView(context)
    val buttonView = TextView(context)

    var tooltipOrientation: Orientation = Orientation.VERTICAL
        set(value) {
            field = value
            orientation = if (value == Orientation.VERTICAL) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
        }

    init {
        gravity = Gravity.CENTER_VERTICAL
        tooltipOrientation = Orientation.VERTICAL
        addView(messageView)
        addView(buttonView)
        buttonView.visibility = GONE
    }

    /** Shows [message], and [buttonText] as a button when it is not null or empty. */
    fun bind(message: CharSequence, buttonText: CharSequence?, onButtonClick: (() -> Unit)? = null) {
        messageView.text = message
        if (buttonText.isNullOrEmpty()) {
            buttonView.visibility = GONE
        } else {
            buttonView.text = buttonText
            buttonView.visibility = VISIBLE
            buttonView.setOnClickListener { onButtonClick?.invoke() }
        }
    }
}
