package ui

private const val SOFT_HYPHEN = '\u00AD'
private const val MIN_WORD_LENGTH = 10
private const val SEGMENT_LENGTH = 5

/**
 * Lets long words break across lines: words of [MIN_WORD_LENGTH] letters or more get soft hyphens
 * (shown only where a line actually breaks) every [SEGMENT_LENGTH] letters, never leaving fewer
 * than three letters on either side of a break.
 */
fun String.hyphenateString(): String {
    val out = StringBuilder(length + length / SEGMENT_LENGTH)
    var wordStart = -1
    fun flushWord(end: Int) {
        if (wordStart < 0) return
        val word = substring(wordStart, end)
        if (word.length >= MIN_WORD_LENGTH) {
            for ((i, c) in word.withIndex()) {
                if (i > 0 && i % SEGMENT_LENGTH == 0 && word.length - i >= 3) out.append(SOFT_HYPHEN)
                out.append(c)
            }
        } else {
            out.append(word)
        }
        wordStart = -1
    }
    for ((i, c) in withIndex()) {
        if (c.isLetter()) {
            if (wordStart < 0) wordStart = i
        } else {
            flushWord(i)
            out.append(c)
        }
    }
    flushWord(length)
    return out.toString()
}
