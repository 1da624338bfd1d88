/*
 * A TextView set up as a centred, clickable button. It gets a grey rounded background and padding
 * only when no background came from attributes or a style. startLoading saves the current text and
 * enabled state once, then shows a message and disables the button. stopLoading restores both and
 * clears the saved text. The other loading methods forward to these two, so all of them share the
 * isLoading flag.
 */
package flipboard.gui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView
import androidx.annotation.ColorInt

/**
 * A rounded text button whose fill colour can be set ([setBackgroundTintColor]) and that can show
 * a loading state: while loading it is disabled and shows a progress message instead of its text.
 */
class IconButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : TextView(context, attrs, defStyleAttr) {

    /**
     * Filled only between startLoading and stopLoading, and read back by stopLoading.
     */
    private var textBeforeLoading: CharSequence? = null
    private var enabledBeforeLoading = true

    /** Whether [startLoading] was called without a matching [stopLoading]. */
    var isLoading = false
        private set

    init {
        gravity = Gravity.CENTER
        isClickable = true
        isFocusable = true
        // A background from XML or a style is kept, along with its padding. Example: at density 2
        // the default has an 8 px corner radius and 32 by 20 px padding.
        if (background == null) {
            val density = resources.displayMetrics.density
            background = GradientDrawable().apply {
                cornerRadius = 4 * density
                setColor(0xFFE0E0E0.toInt())
            }
            val horizontal = (16 * density).toInt()
            val vertical = (10 * density).toInt()
            setPadding(horizontal, vertical, horizontal, vertical)
        }
    }

    /** Fills the button's background with [color], keeping its shape. */
    fun setBackgroundTintColor(@ColorInt color: Int) {
        // The tint colours whatever background is set, so the default rounded shape stays.
        backgroundTintList = ColorStateList.valueOf(color)
    }

    /**
     * Shows [message] (or "…" when null) in place of the text and disables the button until
     * [stopLoading]. Calling it again while loading only changes the message.
     */
    fun startLoading(message: String?) {
        // Saving only on the first call keeps a second call from saving the loading message as the
        // text to restore.
        if (!isLoading) {
            textBeforeLoading = text
            enabledBeforeLoading = isEnabled
            isLoading = true
        }
        text = message ?: "\u2026"
        isEnabled = false
    }

    /** Puts back the text and enabled state the button had before [startLoading]. */
    /** Same as [startLoading]. */
    fun showLoading(message: String?) = startLoading(message)

    /** Same as [stopLoading]. */
    fun hideLoading() = stopLoading()

    fun stopLoading() {
        // Without a matching start nothing was saved, so the current text and enabled state are
        // left alone.
        if (!isLoading) {
            return
        }
        isLoading = false
        text = textBeforeLoading
        isEnabled = enabledBeforeLoading
        textBeforeLoading = null
    }

    /** Shows [text] while the button's action runs, see [startLoading]. */
    fun setLoadingText(text: String?) = startLoading(text)

    /** Ends the loading state, see [stopLoading]. */
    fun hideProgress() = stopLoading()

    /** Ends the loading state, see [stopLoading]. */
    fun resetLoading() = stopLoading()

    /** Shows [text] while the button's action runs, see [startLoading]. */
    fun setLoading(text: String?) = startLoading(text)

    /** Ends the loading state so the user can try again, see [stopLoading]. */
    fun reset() = stopLoading()
}
