/*
 * Shows the given text, or hides the TextView when there is none.
 */
package util

import android.view.View
import android.widget.TextView

/** Shows [text] in the view, or hides the view (GONE) when [text] is null or empty. */
fun TextView.setVisibilityAndText(text: CharSequence?) {
    if (text.isNullOrEmpty()) {
        // When hidden, the view keeps whatever text it showed before.
        visibility = View.GONE
    } else {
        this.text = text
        visibility = View.VISIBLE
    }
}
