/*
 * Renders a MentionText with ClickableText. Each mention range is styled and tagged with its index
 * in text.mentions. A tap is resolved by looking up that tag at the tapped offset. Taps outside a
 * mention either toggle the expanded flag or go to onTextClick.
 */
package app.mentions

import androidx.compose.foundation.text.ClickableText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import links.ProfileLink
import richtext.MentionText

/**
 * Annotation tag whose item is the mention's index, read back in onClick.
 */
private const val MENTION_TAG = "mention"

/**
 * Shows [text] with its mentions drawn in [linkColor]; tapping a mention calls [onLinkClick] with
 * its profile. The text is cut at [maxLines]. With [expandable], a tap on the rest of the text
 * shows it whole (and a tap on the whole text cuts it again); otherwise a tap there calls
 * [onTextClick].
 */
@Composable
fun TextWithMentions(
    text: MentionText,
    modifier: Modifier = Modifier,
    style: TextStyle = TextStyle.Default,
    color: Color = Color.Unspecified,
    maxLines: Int = Int.MAX_VALUE,
    onLinkClick: (ProfileLink) -> Unit = {},
    linkColor: Color = Color.Unspecified,
    expandable: Boolean = false,
    onTextClick: (() -> Unit)? = null,
) {
    // Kept across recompositions and not reset when `text` changes.
    var expanded by remember { mutableStateOf(false) }
    // Rebuilt only when text or linkColor change. Mention start and end are used as given, so they
    // must lie within text.text.
    val annotated = remember(text, linkColor) {
        buildAnnotatedString {
            append(text.text)
            text.mentions.forEachIndexed { index, mention ->
                addStyle(SpanStyle(color = linkColor, fontWeight = FontWeight.Bold), mention.start, mention.end)
                // The index is stored as a string: the second mention gets "1", and onClick turns
                // it back into text.mentions[1].
                addStringAnnotation(MENTION_TAG, index.toString(), mention.start, mention.end)
            }
        }
    }
    ClickableText(
        text = annotated,
        modifier = modifier,
        style = style.copy(color = if (color != Color.Unspecified) color else style.color),
        maxLines = if (expanded) Int.MAX_VALUE else maxLines,
        overflow = TextOverflow.Ellipsis,
        onClick = { offset ->
            val mention = annotated.getStringAnnotations(MENTION_TAG, offset, offset).firstOrNull()
            when {
                // A tap inside a mention takes priority over expanding; where ranges overlap,
                // firstOrNull picks the first annotation found.
                mention != null -> onLinkClick(text.mentions[mention.item.toInt()].link)
                // While expanded, maxLines is Int.MAX_VALUE; the next tap goes back to the given
                // limit.
                expandable -> expanded = !expanded
                else -> onTextClick?.invoke()
            }
        },
    )
}
