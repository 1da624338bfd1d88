/*
 * Finds the first format placeholder, passing over any that a preceding percent sign escapes.
 */
package strings

/**
 * The optional group accepts a positional index such as "1$" between the percent sign and the
 * conversion letter.
 */
private val formatArgPattern = Regex("%(\\d+\\$)?[sd]")

/**
 * Index of the first string or number placeholder ("%s", "%1\$s", "%d", "%1\$d") in an unformatted
 * resource string, or -1 when it has none. A literal "%%" is skipped.
 */
fun indexOfFormatArg(raw: String): Int {
    var searchFrom = 0
    while (true) {
        val match = formatArgPattern.find(raw, searchFrom) ?: return -1
        val start = match.range.first
        // count the % signs right before this one: an odd count means it is escaped as %%
        var escapes = 0
        var i = start - 1
        while (i >= 0 && raw[i] == '%') {
            escapes++
            i--
        }
        // For example, in "100%%s" the match "%s" starts at 4 with one '%' before it, so it is
        // skipped and the result is -1.
        if (escapes % 2 == 0) return start
        searchFrom = start + 1
    }
}
