package extensions

import app.util.HttpUtil

/** Percent-encodes [value] in UTF-8 for a query or form value (spaces become '+'). */
fun urlEncode(value: String): String = HttpUtil.urlEncode(value)
