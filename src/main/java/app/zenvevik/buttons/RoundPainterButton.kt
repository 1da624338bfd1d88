package app.zenvevik.buttons

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Icon
import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * A round button showing [painter]: a circle of [size] filled with [backgroundColor], the image
 * ([iconSize], tinted [tint]) in its middle, [padding] inside the circle's edge. A disabled button
 * is faded and ignores taps.
 */
@Composable
fun RoundPainterButton(
    painter: Painter,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    backgroundColor: Color = Color.Transparent,
    size: Dp = 40.dp,
    iconSize: Dp = 24.dp,
    padding: Dp = 0.dp,
    enabled: Boolean = true,
    tint: Color = LocalContentColor.current,
    contentDescription: String? = null,
) {
    val alpha = if (enabled) 1f else 0.38f
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(backgroundColor.copy(alpha = backgroundColor.alpha * alpha))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(padding),
        contentAlignment = Alignment.Center
    ) {
        Icon(painter, contentDescription, Modifier.size(iconSize), tint = tint.copy(alpha = tint.alpha * alpha))
    }
}
