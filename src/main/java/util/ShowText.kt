/*
 * Shows text in a TextView, or hides the view when there is none.
 */
package util

import android.view.View
import android.widget.TextView

/** Shows [text] in [textView], or hides the view when there is no text. */
fun showText(textView: TextView, text: CharSequence?) {
    if (text.isNullOrEmpty()) {
        // When hidden, the view keeps whatever text it showed before.
        textView.visibility = View.GONE
    } else {
        textView.text = text
        textView.visibility = View.VISIBLE
    }
}
