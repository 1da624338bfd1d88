package app.ads2

/** A topic or section title as shown in headers: each word with a capital first letter. */
fun String.formatTitle(): String = StringResources.getTopicTitle(this) ?: this
