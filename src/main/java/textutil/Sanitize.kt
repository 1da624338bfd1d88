/*
 * Strips HTML and folds white space, giving a single line to display.
 */
package textutil

import androidx.core.text.HtmlCompat

/**
 * [text] made safe to show as plain text: markup removed and entities decoded ("&amp;" becomes
 * "&"), runs of white space folded into one space, and the ends trimmed.
 */
fun sanitize(text: String): String {
    // Text with neither '<' nor '&' can hold no markup or entities, so it skips parsing.
    val plain = if (text.indexOf('<') >= 0 || text.indexOf('&') >= 0) {
        HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY).toString()
    } else {
        text
    }
    return plain.replace(Regex("\\s+"), " ").trim()
}
