/*
 * Wraps IconButton and Icon. enabled both blocks clicks and dims the icon, and the caller's
 * modifier goes on the button, not the icon.
 */
package components

import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * An icon button of the content screens: [icon] tinted with [iconTint], dimmed and not clickable
 * while not [enabled].
 */
@Composable
fun ContentButton(
    icon: ImageVector,
    onClick: () -> Unit,
    iconTint: Color,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentDescription: String? = null,
) {
    // Passing enabled to IconButton makes it ignore taps while disabled, so onClick isn't called.
    IconButton(onClick = onClick, modifier = modifier, enabled = enabled) {
        // The icon is drawn at full opacity when enabled and at 0.38 alpha when disabled.
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            tint = iconTint,
            modifier = Modifier.alpha(if (enabled) 1f else 0.38f),
        )
    }
}
