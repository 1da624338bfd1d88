/*
 * Builds a tappable circular icon button from one Box whose modifier chain sets the tap area, the
 * filled circle and the centred icon.
 */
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * A round button showing [icon]: a circle of [size] filled with [backgroundColor], the icon
 * ([iconSize], tinted [tint]) in its middle. [touchPadding] adds room around the circle that
 * also takes taps.
 */
@Composable
fun RoundIconButton(
    icon: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    backgroundColor: Color = Color.Transparent,
    size: Dp = 40.dp,
    iconSize: Dp = size,
    touchPadding: Dp = 0.dp,
    tint: Color = LocalContentColor.current,
    contentDescription: String? = null,
) {
    // Order matters here: clip and clickable come before padding, so taps and the ripple cover the
    // circle plus touchPadding, while size and background then apply only to the inner filled
    // circle; size 40dp with touchPadding 4dp gives a 48dp tap circle around a 40dp fill.
    Box(
        modifier = modifier
            .clip(CircleShape)
            .clickable(onClick = onClick)
            .padding(touchPadding)
            .size(size)
            .background(backgroundColor, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // iconSize defaults to size, so by default the icon spans the whole circle; pass a smaller
        // value to inset it.
        Icon(imageVector = icon, contentDescription = contentDescription, tint = tint, modifier = Modifier.size(iconSize))
    }
}
