package extensions

import android.view.View
import android.widget.TextView

/** Shows [text] in this view, or removes the view from the layout (GONE) when there is none. */
fun TextView.setTextOrGone(text: CharSequence?) {
    if (text.isNullOrEmpty()) {
        visibility = View.GONE
    } else {
        this.text = text
        visibility = View.VISIBLE
    }
}

/** Shows [text] in [textView], or removes the view from the layout when there is none. */
@JvmName("setTextOrGoneOn")
fun setTextOrGone(textView: TextView, text: CharSequence?) {
    textView.setTextOrGone(text)
}
