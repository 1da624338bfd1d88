/*
 * Compose text composables that fit text into the space they get. HtmlText hosts a platform
 * TextView that shows parsed HTML with tappable links. AutoSizeText lowers its font size over
 * repeated layout passes until the text fits or hits a floor, and then hands off to
 * ExpandableText, which wraps the string for ExpandableAnnotatedText. That composable cuts
 * overflowing text behind a "more" label and, through ExpandableTextTapListener, switches to the
 * full text with a "less" label. Each keeps its progress in remembered state written from
 * onTextLayout, so every write triggers another composition and layout until the state settles.
 */
package app.ui.textview

import android.content.Context
import android.graphics.Typeface
import android.text.method.LinkMovementMethod
import android.widget.TextView
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.res.ResourcesCompat
import core.R
import kotlin.math.max
import kotlin.math.min
import util.parseHtml

@Composable
fun HtmlText(htmlString: String) {
    // The factory runs once, when the view is created; the update block applies later htmlString values.
    AndroidView(factory = { context ->
        TextView(context).apply {
            text = parseHtml(htmlString)
            // Without a link movement method the TextView does not pass taps to the link spans in
            // the parsed text.
            movementMethod = LinkMovementMethod.getInstance()
        }
    }, update = { it.text = parseHtml(htmlString) })
}

// Maps the style's font weight to the bundled font of that weight.
private fun TextStyle.resolveFontFamily(context: Context): Typeface? {
    val fontRes = when (fontWeight) {
        FontWeight.Normal -> R.font.regular
        FontWeight.Bold -> R.font.bold
        FontWeight.Black -> R.font.black
        FontWeight.Light -> R.font.light
        FontWeight.Medium -> R.font.medium
        FontWeight.SemiBold -> R.font.semibold
        FontWeight.Thin -> R.font.thin
        else -> null
    }
    // A weight other than the seven listed ones, including an unset weight, gives null and loads
    // no font.
    return fontRes?.let { ResourcesCompat.getFont(context, it) }
}

/**
 * Treats the integer as a dp count and converts it to sp through the current density, dividing by
 * the font scale: at scale 1.5, 10.textDp is about 6.67 sp, which still renders as 10 dp.
 */
val Int.textDp: TextUnit
    @Composable get() = with(LocalDensity.current) { this@textDp.dp.toSp() }

/**
 * Each layout whose last line is ellipsized multiplies the size by minScale and lays out again.
 * With 20 sp, minScale 0.8 and minTextSize 12 sp, the size goes to 16 and then 12.8. The next
 * step, 10.24, is at or below the floor, so it clamps to 12 sp and sets overflow, and
 * ExpandableText replaces Text. The alpha stays 0 until showFull is set, so the intermediate sizes
 * are never visible.
 */
@Composable
fun AutoSizeText(
    text: String,
    minTextSize: TextUnit,
    modifier: Modifier = Modifier,
    maxWidth: Dp? = null,
    color: Color = colorResource(R.color.primary_text),
    textStyle: TextStyle = LocalTextStyle.current,
    textSize: TextUnit = textStyle.fontSize,
    maxLines: Int = 1,
    minScale: Float = 0.8f,
    maxScale: Float = 1f,
    onClick: (() -> Unit)? = null,
    onLongClick: (() -> Unit)? = null,
) {
    // This is seeded again from textSize whenever text or textSize changes.
    var actualTextSize by remember(text, textSize) { mutableStateOf(textSize) }
    // showFull drives the fade-in and, once true, stops further shrinking.
    var showFull by remember(text, textSize) { mutableStateOf(false) }
    var overflow by remember(text, textSize) { mutableStateOf(false) }
    // Remembered without keys, so it changes only through the maxWidth branch; with no maxWidth it
    // keeps the first maxLines value.
    var actualMaxLines by remember { mutableStateOf(maxLines) }
    val showFullAlpha by animateFloatAsState(if (showFull) 1f else 0f)
    if (maxWidth != null) {
        // Divides maxWidth in pixels by the line height in pixels. At density 2, 100 dp gives 200
        // px; 16 sp at font scale 1 with maxScale 1 gives 32 px; 200 / 32 = 6.25, which truncates
        // to 6, and with maxLines 1 the limit becomes 1.
        val maxTextHeightPx = with(LocalDensity.current) { (actualTextSize * maxScale).toPx() }
        val resultLines = (with(LocalDensity.current) { maxWidth.toPx() } / maxTextHeightPx).toInt()
        actualMaxLines = max(min(resultLines, maxLines), 1)
    }
    // Once the text has shrunk down to the minimum size and still overflows, fall back to expandable text.
    if (actualTextSize == minTextSize && overflow)
        // The line height passed here is the same actualTextSize * maxScale used above, so
        // ExpandableAnnotatedText derives the same line count from maxWidth.
        ExpandableText(
            text = text,
            modifier = modifier.alpha(showFullAlpha),
            style = textStyle,
            color = color,
            fontSize = actualTextSize,
            maxWidth = maxWidth,
            maxLines = actualMaxLines,
            lineHeight = actualTextSize * maxScale,
            onClick = onClick,
            onLongClick = onLongClick,
        )
    else {
        // Only onClick is wired in this branch; onLongClick is used only in the expandable branch.
        Text(
            text = text,
            modifier = modifier
                .alpha(showFullAlpha)
                .clickable(enabled = true, onClick = { onClick?.invoke() }),
            color = color,
            fontSize = actualTextSize,
            lineHeight = actualTextSize * maxScale,
            overflow = TextOverflow.Ellipsis,
            maxLines = actualMaxLines,
            onTextLayout = {
                // Shrink the text step by step while the last line is still ellipsized.
                if (it.isLineEllipsized(it.lineCount - 1) && !showFull) {
                    // Each pass multiplies the current size again, so the scaling compounds.
                    var newTextSize = actualTextSize * minScale
                    if (newTextSize <= minTextSize) {
                        overflow = true
                        showFull = true
                        newTextSize = minTextSize
                    }
                    // Changing the size recomposes and lays out again, which calls this callback
                    // once more.
                    actualTextSize = newTextSize
                } else showFull = true
            },
            style = textStyle
        )
    }
}

/**
 * Wraps the string in an AnnotatedString without spans and passes every argument on as is; no
 * inline content is passed, so the empty-map default applies.
 */
@Composable
fun ExpandableText(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = LocalTextStyle.current,
    color: Color = style.color,
    fontSize: TextUnit = style.fontSize,
    maxWidth: Dp? = null,
    maxLines: Int = 1,
    lineHeight: TextUnit = TextUnit.Unspecified,
    showMoreText: String = stringResource(R.string.show_more_label),
    showMoreStyle: SpanStyle = SpanStyle(
        color = color,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = TextFonts.fontFamily,
        baselineShift = BaselineShift(0.1f),
    ),
    showLessText: String = stringResource(R.string.show_less_label),
    showLessStyle: SpanStyle = showMoreStyle,
    expanded: Boolean = false,
    onClick: (() -> Unit)? = null,
    onLongClick: (() -> Unit)? = null,
) = ExpandableAnnotatedText(
    annotated = AnnotatedString(text),
    modifier = modifier,
    style = style,
    color = color,
    fontSize = fontSize,
    maxWidth = maxWidth,
    maxLines = maxLines,
    lineHeight = lineHeight,
    showMoreText = showMoreText,
    showMoreStyle = showMoreStyle,
    showLessText = showLessText,
    showLessStyle = showLessStyle,
    expanded = expanded,
    onClick = onClick,
    onLongClick = onLongClick,
)

/**
 * The first layout shows the whole text under maxLinesState. If it overflows, onTextLayout records
 * where the last visible line ends and sets isExpanded, and the next composition cuts the text so
 * the "more" label fits. A tap past the cut toggles showMore, which lifts the line limit and
 * appends the "less" label instead.
 */
@Composable
fun ExpandableAnnotatedText(
    annotated: AnnotatedString,
    modifier: Modifier = Modifier,
    inlineContent: Map<String, InlineTextContent> = mapOf(),
    style: TextStyle = LocalTextStyle.current,
    color: Color = style.color,
    fontSize: TextUnit = style.fontSize,
    maxWidth: Dp? = null,
    maxLines: Int = 1,
    lineHeight: TextUnit = TextUnit.Unspecified,
    showMoreText: String = stringResource(R.string.show_more_label),
    showMoreStyle: SpanStyle = SpanStyle(
        color = color,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = TextFonts.fontFamily,
        baselineShift = BaselineShift(0.1f),
    ),
    showLessText: String = stringResource(R.string.show_less_label),
    showLessStyle: SpanStyle = showMoreStyle,
    expanded: Boolean = false,
    onClick: (() -> Unit)? = null,
    onLongClick: (() -> Unit)? = null,
) {
    // The "more" label starts with two spaces and three dots; its full length is what gets dropped
    // from the visible text.
    val htmlText = "  ...$showMoreText"
    val htmlText1 = "  $showLessText"
    // The listener gets the State objects themselves, not their values, so it reads the current
    // cut-off, layout and toggle at tap time.
    val lineLengthState = remember { mutableStateOf(0) }
    var lineLength by lineLengthState
    // Lets the expanded argument open the full text only on the first overflow; it is never reset.
    var hasOverflow by remember { mutableStateOf(false) }
    val showMoreState = remember { mutableStateOf(false) }
    var showMore by showMoreState
    var isExpanded by remember { mutableStateOf(false) }
    var lastCharIndex by remember { mutableStateOf(0) }
    var maxLinesState by remember { mutableStateOf(maxLines) }
    val textLayoutState = remember { mutableStateOf<TextLayoutResult?>(null) }
    var textLayoutResult by textLayoutState
    if (maxWidth != null) {
        // Same formula as in AutoSizeText, but lineHeight must convert to pixels, so an
        // unspecified lineHeight does not work with maxWidth.
        val maxTextHeightPx = with(LocalDensity.current) { lineHeight.toPx() }
        val resultLines = (with(LocalDensity.current) { maxWidth.toPx() } / maxTextHeightPx).toInt()
        maxLinesState = max(min(resultLines, maxLines), 1)
    }
    val newModifier = modifier.fillMaxWidth().animateContentSize()
        .pointerInput(onClick) {
            // onLongClick fills the listener's second callback, so when it is non-null, a tap past
            // the cut calls it and does not toggle showMore.
            detectTapGestures(
                onTap = ExpandableTextTapListener(textLayoutState, onClick, onLongClick, lineLengthState, showMoreState)
            )
        }
    val text = buildAnnotatedString {
        // isExpanded becomes true only after an overflowing layout, so until then the plain text
        // is shown.
        if (isExpanded) {
            if (!showMore) {
                // Cut the visible text so that the "more" label fits, without trailing spaces or dots.
                val visibleText = annotated.subSequence(0, lastCharIndex).toString().dropLast(htmlText.length)
                val trimmedText = visibleText.dropLastWhile { Character.isWhitespace(it) || it == '.' }
                val length = trimmedText.length
                // The tap listener treats taps before this index as taps on the text body.
                lineLength = length
                // Taking a subsequence of the annotated text keeps the spans of the part that
                // remains.
                append(annotated.subSequence(0, length))
                withStyle(showMoreStyle) {
                    append(htmlText)
                }
            } else {
                append(annotated)
                withStyle(showLessStyle) {
                    append(htmlText1)
                }
            }
        } else {
            append(annotated)
        }
    }
    Text(
        text = text,
        modifier = newModifier,
        color = color,
        fontSize = fontSize,
        lineHeight = lineHeight,
        maxLines = if (showMore) Int.MAX_VALUE else maxLinesState,
        inlineContent = inlineContent,
        onTextLayout = {
            textLayoutResult = it
            if (!showMore && it.hasVisualOverflow) {
                isExpanded = true
                // If the cut text plus the label still overflows, this records a new end index and
                // the next composition cuts the text again.
                lastCharIndex = it.getLineEnd(it.lineCount - 1)
                // Opens the full text right away when the caller asked for it expanded.
                if (expanded && !hasOverflow) {
                    hasOverflow = true
                    showMore = true
                }
            }
        },
        style = style,
    )
}
