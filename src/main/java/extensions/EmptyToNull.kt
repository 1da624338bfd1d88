package extensions

/** [text] itself, or null when it is null or empty ("" gives null, " " stays " "). */
fun emptyToNull(text: String?): String? = if (text.isNullOrEmpty()) null else text
