package app.design.theme

import androidx.compose.material.CheckboxColors
import androidx.compose.material.CheckboxDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import app.design.R

/** The app's colours for standard Material components. */
object AppTheme {
    /** Checkboxes in the brand colour when checked, the hint colour when not. */
    @Composable
    fun checkboxColors(): CheckboxColors = CheckboxDefaults.colors(
        checkedColor = colorResource(R.color.primary900),
        uncheckedColor = colorResource(R.color.hint_text),
        checkmarkColor = colorResource(R.color.surface),
    )
}
