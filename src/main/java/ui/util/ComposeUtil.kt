/*
 * Builds Compose annotated strings in which the value inserted into a string resource is drawn in
 * a given colour resource.
 */
package ui.util

import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import strings.indexOfFormatArg

object ComposeUtil {

  // Colours the inserted format argument when the raw string has a place for it.
  @Composable
  fun applyColorToStringWithFormatArg(
    @ColorRes colorResId: Int,
    @StringRes stringResId: Int,
    formatArg: String
  ): AnnotatedString {
    // The position comes from the unformatted resource, yet the span is applied to the formatted
    // text, so it lands on formatArg only when formatting leaves everything before the placeholder
    // unchanged. A result of -1 yields plain text with no span.
    val index = indexOfFormatArg(stringResource(stringResId))

    val formattedStringArg = stringResource(stringResId, formatArg)

    return if (index == -1) {
      AnnotatedString(text = formattedStringArg)
    } else {
      AnnotatedString(
        text = formattedStringArg,
        spanStyles =
          listOf(
            AnnotatedString.Range(
              item = SpanStyle(color = colorResource(colorResId)),
              start = index,
              end = index + formatArg.length
            )
          )
      )
    }
  }
}
