package utils

import util.StringFormatter

/** [format] with [args] put in its placeholders, as [StringFormatter.format] does it. */
fun format(format: String, vararg args: Any?): String = StringFormatter.format(format, *args)
