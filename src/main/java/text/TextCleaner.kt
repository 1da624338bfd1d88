/*
 * Normalizes feed text with Android's HTML parser and a whitespace regex.
 */
package text

import android.text.Html

/**
 * Tidies text from feeds for display.
 */
object TextCleaner {
    private val whitespace = Regex("\\s+")

    /**
     * Decodes HTML entities ("&amp;" becomes "&"), turns every run of whitespace (line breaks,
     * tabs, non-breaking spaces) into one space and trims both ends. "  Tom &amp;\n Jerry " gives
     * "Tom & Jerry".
     */
    @JvmStatic
    fun clean(text: String): String {
        // Parses only when an entity is possible; the parser also drops any tags and turns <br>
        // into line breaks.
        val decoded = if (text.indexOf('&') >= 0) {
            Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY).toString()
        } else {
            text
        }
        return decoded.replace('\u00A0', ' ').replace(whitespace, " ").trim()
    }
}
