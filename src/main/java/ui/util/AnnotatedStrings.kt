package ui.util

import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle

/** Builds styled strings from resources. */
object AnnotatedStrings {
    /**
     * The string [formatRes] filled with [arg], with [arg] drawn in [colorRes]. For example
     * "in %1$s" with "Tech" gives "in Tech" with "Tech" coloured.
     */
    @Composable
    fun highlighted(@ColorRes colorRes: Int, @StringRes formatRes: Int, arg: String): AnnotatedString {
        val text = stringResource(formatRes, arg)
        val start = text.indexOf(arg)
        if (start < 0 || arg.isEmpty()) {
            return AnnotatedString(text)
        }
        return AnnotatedString(
            text,
            listOf(AnnotatedString.Range(SpanStyle(color = colorResource(colorRes)), start, start + arg.length)),
        )
    }
}
