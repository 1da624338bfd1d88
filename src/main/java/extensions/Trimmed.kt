package extensions

/** This text without leading and trailing white space. */
fun CharSequence.trimmed(): CharSequence = trim()
