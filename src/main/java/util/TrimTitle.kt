package util

/**
 * A title as a header shows it: without the leading '#' of a topic hashtag and without
 * surrounding blanks (e.g. " #Design " gives "Design").
 */
fun String.trimTitle(): String = trim().removePrefix("#").trim()
