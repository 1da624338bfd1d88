/*
 * Wraps content in MaterialTheme with the default light or dark palette, chosen from the system
 * setting, and adds a text style built on the typography of the theme in effect.
 */
package theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material.MaterialTheme
import androidx.compose.material.darkColors
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * The app's Compose theme: Material colours following the system's light or dark setting, plus the
 * app's own text styles in [Typography]. Use it as `AppTheme { ... }` around a screen's content.
 */
object AppTheme {

    @Composable
    operator fun invoke(content: @Composable () -> Unit) {
        // Reading isSystemInDarkTheme here lets the palette follow the system setting when
        // recomposition happens.
        MaterialTheme(
            colors = if (isSystemInDarkTheme()) darkColors() else lightColors(),
            content = content,
        )
    }

    /**
     * menuItem takes body1 from the theme in effect where it is called and overrides its size,
     * line height and weight.
     */
    object Typography {
        /** Entries of drop-down and overflow menus. */
        @Composable
        fun menuItem(): TextStyle = MaterialTheme.typography.body1.copy(
            fontSize = 16.sp,
            lineHeight = 20.sp,
            fontWeight = FontWeight.Normal,
        )
    }
}
