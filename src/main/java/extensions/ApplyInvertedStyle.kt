/*
 * Sets the image view's default colour to the inverted text colour or the theme's primary text
 * colour, then sets its checked state.
 */
package extensions

import app.R
import flipboard.gui.FLChameleonImageView
import util.getThemeColor

/**
 * Tints the icon for its background: the inverted (light) text colour over dark content when
 * [inverted], the theme's primary text colour otherwise. [checked] sets the icon's checked state.
 */
fun FLChameleonImageView.applyInvertedStyle(inverted: Boolean, checked: Boolean) {
    setDefaultColor(
        if (inverted) context.getColorCompat(R.color.text_inverted) else context.getThemeColor(R.attr.text_primary)
    )
    isChecked = checked
}
