/*
 * Sets a TextView's text or hides the view; both entry points go through bindText.
 */
package extensions

import android.widget.TextView

/** Shows [text] in this view, or removes the view from the layout (GONE) when there is none. */
fun TextView.setTextOrGone(text: CharSequence?) {
    bindText(text)
}

/** Shows [text] in [textView], or removes the view from the layout when there is none. */
@JvmName("setTextOrGoneOn")
fun setTextOrGone(textView: TextView, text: CharSequence?) {
    // Java callers reach the extension through this wrapper, which is named setTextOrGoneOn on the
    // JVM.
    textView.setTextOrGone(text)
}
