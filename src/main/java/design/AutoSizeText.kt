/*
 * Finds the size by layout passes. Each onTextLayout that overflows lowers the size by 2sp and
 * recomposes. Drawing is held back until a size fits or the next step would fall below the
 * minimum. With a maximum of 24sp and a minimum of 14sp, the text is tried at 24, 22, 20, 18, 16
 * and 14. If it still overflows at 14, it is drawn at 14 with an ellipsis and marked overflowing.
 */
package design

import androidx.compose.foundation.clickable
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/**
 * [text] in the largest font size from [maxFontSize] down to [minFontSize] (in steps of 2sp) at
 * which it fits in [maxLines] lines and, when given, [maxHeight]. Lines are [lineHeightMultiplier]
 * times the font size apart. Text that doesn't fit even at [minFontSize] is cut off with an
 * ellipsis, and a tap on it calls [onOverflowClick] (to show all of it) instead of [onClick].
 */
@Composable
fun AutoSizeText(
    text: String,
    minFontSize: TextUnit,
    modifier: Modifier = Modifier,
    maxHeight: Dp? = null,
    color: Color = Color.Unspecified,
    style: TextStyle = TextStyle.Default,
    maxFontSize: TextUnit = style.fontSize,
    maxLines: Int = Int.MAX_VALUE,
    lineHeightMultiplier: Float = 1.2f,
    onClick: (() -> Unit)? = null,
    onOverflowClick: (() -> Unit)? = null,
) {
    val density = LocalDensity.current
    // Converted to pixels so it can be compared with the layout result's height.
    val maxHeightPx = maxHeight?.let { with(density) { it.toPx() } }
    // These inputs key the state, so changing them restarts the search from maxFontSize.
    // minFontSize, style and lineHeightMultiplier are not keys.
    var fontSizeValue by remember(text, maxFontSize, maxLines, maxHeight) { mutableStateOf(maxFontSize.value) }
    var readyToDraw by remember(text, maxFontSize, maxLines, maxHeight) { mutableStateOf(false) }
    var overflowing by remember(text, maxFontSize, maxLines, maxHeight) { mutableStateOf(false) }
    val fontSize = fontSizeValue.sp
    // Before the search ends, overflowing is false, so onClick applies. onOverflowClick takes over
    // only once the text is known to be cut off.
    val clickModifier = when {
        overflowing && onOverflowClick != null -> Modifier.clickable { onOverflowClick() }
        onClick != null -> Modifier.clickable { onClick() }
        else -> Modifier
    }
    Text(
        text = text,
        modifier = modifier
            .then(clickModifier)
            .drawWithContent { if (readyToDraw) drawContent() },
        color = color,
        style = style.copy(fontSize = fontSize, lineHeight = (fontSizeValue * lineHeightMultiplier).sp),
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis,
        onTextLayout = { result ->
            val tooTall = maxHeightPx != null && result.size.height > maxHeightPx
            val tooBig = result.hasVisualOverflow || tooTall
            if (tooBig && fontSizeValue - 2f >= minFontSize.value) {
                fontSizeValue -= 2f
            } else {
                // Reached once the size fits or can't shrink further. Drawing starts, and the
                // final fit decides which click handler applies.
                overflowing = tooBig
                readyToDraw = true
            }
        },
    )
}
