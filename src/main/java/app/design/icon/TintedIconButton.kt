/*
 * A Compose wrapper around Material's IconButton that draws one vector icon in a given colour, by
 * default the ambient content colour.
 */
package app.design.icon

import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * An icon button whose icon is tinted [tint]; when not [enabled] the icon is faded and taps are
 * ignored.
 */
@Composable
fun TintedIconButton(
    imageVector: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    tint: Color = LocalContentColor.current,
    contentDescription: String? = null,
) {
    IconButton(onClick = onClick, modifier = modifier, enabled = enabled) {
        // A disabled icon keeps its hue but uses alpha 0.38, replacing any alpha the tint had;
        // IconButton itself ignores clicks when disabled.
        Icon(imageVector, contentDescription, tint = if (enabled) tint else tint.copy(alpha = 0.38f))
    }
}
