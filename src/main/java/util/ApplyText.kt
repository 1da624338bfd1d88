package util

import android.view.View
import android.widget.TextView

/**
 * Shows [text] in [view], or hides the view when there is no text, so empty labels take no room.
 */
fun applyText(view: TextView, text: CharSequence?) {
    if (text.isNullOrEmpty()) {
        view.text = null
        view.visibility = View.GONE
    } else {
        view.text = text
        view.visibility = View.VISIBLE
    }
}

/** The same as [applyText], called on the view. */
@JvmName("applyTextTo")
fun TextView.applyText(text: CharSequence?) = applyText(this, text)
