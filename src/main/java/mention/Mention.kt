package mention

/** A person or section named in a text: the characters [start] until [end] (exclusive) name [name]. */
data class Mention(val name: String, val start: Int, val end: Int)
