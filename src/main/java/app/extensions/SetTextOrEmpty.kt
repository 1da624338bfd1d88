/*
 * A TextView extension that assigns text and puts an empty string in place of null.
 */
package app.extensions

import android.widget.TextView

/** Shows [text], or clears the view when there is none (the view keeps its place). */
fun TextView.setTextOrEmpty(text: CharSequence?) {
    this.text = text ?: ""
}
