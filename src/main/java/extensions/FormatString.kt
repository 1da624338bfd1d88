package extensions

import util.StringFormatter

/** Fills [format] with [args] the way [StringFormatter.format] does (root locale, never throws). */
fun formatString(format: String, vararg args: Any?): String = StringFormatter.format(format, *args)
