/*
 * Formats strings in the root locale and does not throw on a bad pattern.
 */
package util

import java.util.IllegalFormatException
import java.util.Locale

object StringFormatter {
    /**
     * Formats like String.format in the root locale, so digits and separators don't change with
     * the device language. A pattern that doesn't fit its arguments yields the pattern followed by
     * the arguments instead of throwing.
     */
    @JvmStatic
    fun format(format: String, vararg args: Any?): String {
        // With no arguments the pattern is returned unparsed, so "100%" comes back unchanged.
        if (args.isEmpty()) return format
        return try {
            String.format(Locale.ROOT, format, *args)
        } catch (e: IllegalFormatException) {
            // For example, format("%d", "x") gives "%d [x]".
            format + " " + args.joinToString(", ", "[", "]")
        }
    }
}
