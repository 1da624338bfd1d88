package extensions

import util.parseHtml

/** The plain text of a server HTML message: tags dropped, entities decoded. */
fun String.fromHtml(): String = parseHtml(this).toString()
