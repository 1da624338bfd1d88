package app.util

import app.ads2.formatTitle

/** This title as shown to the user in the current locale: each word capitalized the locale's way. */
fun String.localize(): String = formatTitle()
