package json

/** Parses this JSON text into an instance of [type]; null when the text is null or not valid. */
fun <T> String?.fromJson(type: Class<T>): T? = this?.let { JsonSerializer.fromJson(it, type) }
