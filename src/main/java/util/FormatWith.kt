package util

/** This string as a format pattern, filled with [args] (see [StringFormatter.format]). */
fun String.formatWith(vararg args: Any?): String = StringFormatter.format(this, *args)
