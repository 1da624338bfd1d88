/*
 * Measures a string's pixel width with a text view's current paint.
 */
package helpers

import android.widget.TextView

/** The width in pixels [text] takes on one line in [textView]'s font, size and style. */
fun measureTextWidth(textView: TextView, text: CharSequence?): Float {
    // Null or empty text measures zero without using the paint.
    if (text.isNullOrEmpty()) return 0f
    return textView.paint.measureText(text, 0, text.length)
}
