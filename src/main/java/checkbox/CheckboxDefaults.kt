package checkbox

import androidx.compose.runtime.Composable
import c0.j_2
import c0.k_2
import c0.r_2
import q1.c_2
import theme.ColorPalette

object CheckboxDefaults {
    /**
     * Checkbox colors whose box stays transparent while it is unchecked.
     */
    val colorsInvisibleUnchecked: j_2
        /**
         * Evaluated on each read in composition. The unchecked box is transparent, so nothing
         * shows while unchecked.
         */
        @Composable get() = k_2.a(
            c_2.a(ColorPalette.checkedBox),
            c_2.a(android.R.color.transparent),
            c_2.a(ColorPalette.checkmark),
            c_2.a(android.R.color.transparent).k(r_2.b()),
            c_2.a(android.R.color.transparent).k(r_2.b())
        )
}
