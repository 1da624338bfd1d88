package ui

import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import theme.AppTheme

/**
 * Hosts Compose content inside a classic view: applies the app theme and a transparent surface,
 * so the content takes the theme's text colours over the view's own background.
 */
@Composable
fun SurfaceHost(content: @Composable () -> Unit) {
    AppTheme {
        Surface(color = Color.Transparent, content = content)
    }
}
