/*
 * Replaces each placeholder character in a string with an image span sized to the line height.
 */
package util

import android.graphics.drawable.Drawable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ImageSpan
import android.widget.TextView

/**
 * Sets [text] on this view with every [placeholder] character drawn as [drawable], sized to the
 * view's text height. For example "Tap ⋮ to mute" with '⋮' shows the menu icon inside the sentence.
 * Text without the placeholder is set as is.
 */
fun TextView.setTextWithInlineDrawable(text: String, drawable: Drawable, placeholder: Char) {
    if (text.indexOf(placeholder) < 0) {
        this.text = text
        return
    }
    // Before layout, lineHeight can be 0, so the text size is used instead.
    val size = lineHeight.takeIf { it > 0 } ?: textSize.toInt()
    // Keeps the drawable's aspect ratio: a size of 40 with a 24×48 drawable gives a width of 20; a
    // drawable with no intrinsic height is drawn square.
    val width = if (drawable.intrinsicHeight > 0) size * drawable.intrinsicWidth / drawable.intrinsicHeight else size
    drawable.setBounds(0, 0, width, size)
    val spannable = SpannableString(text)
    text.forEachIndexed { index, c ->
        if (c == placeholder) {
            // Every span shares the same drawable instance and bounds, and each covers exactly one
            // character.
            spannable.setSpan(ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), index, index + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }
    this.text = spannable
}
