/*
 * Supplies a composable Material checkbox color set built from palette color resources, in which
 * the box is drawn only when checked and stays transparent when unchecked.
 */
package checkbox

import androidx.compose.runtime.Composable
import androidx.compose.material.CheckboxColors
import androidx.compose.material.ContentAlpha
import androidx.compose.ui.res.colorResource
import app.theme.R.color as ColorPalette

object CheckboxDefaults {
    /**
     * Checkbox colors whose box stays transparent while it is unchecked.
     */
    val colorsInvisibleUnchecked: CheckboxColors
        /**
         * Arguments are positional in Material's order: checked box, unchecked box, checkmark,
         * disabled, disabled indeterminate. The last two take transparent's RGB with the disabled
         * content alpha.
         */
        @Composable get() = androidx.compose.material.CheckboxDefaults.colors(
            colorResource(ColorPalette.checkedBox),
            colorResource(android.R.color.transparent),
            colorResource(ColorPalette.checkmark),
            colorResource(android.R.color.transparent).copy(alpha = ContentAlpha.disabled),
            colorResource(android.R.color.transparent).copy(alpha = ContentAlpha.disabled)
        )
}
