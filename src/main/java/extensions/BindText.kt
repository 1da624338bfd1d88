/*
 * Shows text in a TextView or hides the view, with a free-function form for callers that pass the
 * view in.
 */
package extensions

import android.view.View
import android.widget.TextView

/** Shows [text] in this view, or hides the view when there is no text. */
fun TextView.bindText(text: CharSequence?) {
    // Null and "" both hide the view with GONE, so it takes no space; its old text is left in
    // place.
    if (text.isNullOrEmpty()) {
        visibility = View.GONE
    } else {
        this.text = text
        visibility = View.VISIBLE
    }
}

/** Shows [text] in [textView], or hides the view when there is no text. */
@JvmName("bindTextTo")
fun bindText(textView: TextView, text: CharSequence?) {
    textView.bindText(text)
}
