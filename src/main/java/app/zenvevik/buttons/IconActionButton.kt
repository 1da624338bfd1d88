package app.zenvevik.buttons

import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import app.design.icon.TintedIconButton

/**
 * A toolbar action: [icon] tinted [tint] in a standard 48dp touch target. A disabled button
 * shows the icon faded and ignores taps.
 */
@Composable
fun IconActionButton(
    icon: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    tint: Color = LocalContentColor.current,
    contentDescription: String? = null,
) {
    TintedIconButton(icon, onClick, modifier, enabled, tint, contentDescription)
}
