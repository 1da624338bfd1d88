/*
 * Formats short labels such as menu titles.
 */
package extensions

import java.util.Locale

/** Formatting of short texts shown in menus and buttons. */
object TextFormat {
    /**
     * [text] as a menu item title: trimmed, with its first letter upper-cased for the device's
     * language ("share" becomes "Share"); null gives an empty title.
     */
    @JvmStatic
    fun menuTitle(text: String?): String {
        val trimmed = text?.trim() ?: return ""
        // Only a lower-case first character changes; for example "  share it " gives "Share it",
        // and an all-space text gives "".
        return trimmed.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }
    }
}
