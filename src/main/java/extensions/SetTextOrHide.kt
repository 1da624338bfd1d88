/*
 * Hides a TextView when its text is null or empty, and shows it with the text otherwise.
 */
package extensions

import android.view.View
import android.widget.TextView

/**
 * Shows the text, or hides the view (GONE) when the text is null or empty.
 */
fun TextView.setTextOrHide(text: CharSequence?) {
    if (text.isNullOrEmpty()) {
        // The hidden view keeps its old text.
        visibility = View.GONE
    } else {
        this.text = text
        // This is set back explicitly because an earlier call may have hidden the view.
        visibility = View.VISIBLE
    }
}

@JvmName("setTextOrHideOn")
fun setTextOrHide(textView: TextView, text: CharSequence?) = textView.setTextOrHide(text)
