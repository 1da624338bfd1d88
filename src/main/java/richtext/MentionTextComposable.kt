/*
 * Draws a MentionedText as Compose text, styling the mention ranges once into a remembered
 * AnnotatedString and routing each tap by its character offset. The overflow flag is state written
 * by onTextLayout and read by the click handler, so a tap is judged against the most recent
 * layout.
 */
package richtext

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.ClickableText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import mention.Mention
import mention.MentionedText

/**
 * [mentionedText] with its mentions drawn in [mentionStyle] and [linkColor]. With
 * [mentionsClickable] a tap on a mention calls [onMentionClick]; a tap elsewhere calls [onClick],
 * or [onOverflowClick] when the text is cut off (at [maxLines] lines or [maxHeight]). The text
 * takes at least [minHeight], and its lines are [lineHeight] apart.
 */
@Composable
fun MentionText(
    mentionedText: MentionedText,
    modifier: Modifier = Modifier,
    style: TextStyle = TextStyle.Default,
    color: Color = Color.Unspecified,
    maxHeight: Dp? = null,
    maxLines: Int = Int.MAX_VALUE,
    lineHeight: TextUnit = TextUnit.Unspecified,
    onMentionClick: (Mention) -> Unit = {},
    minHeight: Dp = Dp.Unspecified,
    linkColor: Color = Color.Unspecified,
    mentionStyle: TextStyle = style,
    mentionsClickable: Boolean = true,
    onClick: (() -> Unit)? = null,
    onOverflowClick: (() -> Unit)? = null,
) {
    // Rebuilt only when the text, mentionStyle or linkColor change; style and color reach the text
    // through the TextStyle below, so they are not keys here.
    val annotated: AnnotatedString = remember(mentionedText, mentionStyle, linkColor) {
        buildAnnotatedString {
            append(mentionedText.text)
            // Ranges are clipped to the text: with 10 characters, a mention from 4 to 15 is styled
            // 4 to 9, while one starting at 12, at a negative index, or not below its clipped end
            // gets no style.
            mentionedText.mentions.forEach { mention ->
                val end = mention.end.coerceAtMost(mentionedText.text.length)
                if (mention.start in 0 until end) {
                    addStyle(mentionStyle.toSpanStyle().copy(color = linkColor), mention.start, end)
                }
            }
        }
    }
    // Reset to false when a new MentionedText arrives, then set again by every layout from
    // hasVisualOverflow.
    var overflowing by remember(mentionedText) { mutableStateOf(false) }
    // heightIn treats an unspecified minHeight as no lower bound.
    val sizeModifier = if (maxHeight != null) {
        Modifier.heightIn(min = minHeight, max = maxHeight)
    } else {
        Modifier.heightIn(min = minHeight)
    }
    ClickableText(
        text = annotated,
        modifier = modifier.then(sizeModifier),
        style = style.copy(color = color, lineHeight = lineHeight),
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis,
        onTextLayout = { result -> overflowing = result.hasVisualOverflow },
        onClick = { offset ->
            val mention = mentionedText.mentions.firstOrNull { offset >= it.start && offset < it.end }
            when {
                // A mention tap takes precedence over overflow handling; with mentionsClickable
                // false it falls through to the next cases.
                mention != null && mentionsClickable -> onMentionClick(mention)
                overflowing && onOverflowClick != null -> onOverflowClick()
                else -> onClick?.invoke()
            }
        },
    )
}
