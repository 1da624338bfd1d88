/*
 * Mention state for a text field. onTextChanged either applies an edit and looks for an "@" query
 * ending at the cursor, or, when the edit touches a mention, drops the edit and removes that
 * mention instead. addMention replaces the query with the chosen person, and mentionLinks turns
 * the people in mentions into positioned links. isMentionAt reports on the edit just handled, so
 * it is read after onTextChanged and before the next edit.
 */
package app.feed.video

/**
 * The text being written in a field that takes mentions ("@name"), the people mentioned in it,
 * and the mention query being typed, if any. The field's text watcher keeps it in step with the
 * field: each edit goes through [onTextChanged], and an edit that lands on a mention removes that
 * whole mention (the field then takes [toText]).
 */
class MentionState(initialText: String = "") {
    /** The full text of the field. */
    var text: String = initialText

    /** The people mentioned, each shown in [text] as its [Mention.text]. */
    val mentions: MutableList<Mention> = mutableListOf()

    /** Whether a mention query (an "@" followed by letters, at the cursor) is being typed. */
    var isActive: Boolean = false
        private set

    /** The query being typed, "@" included; empty when none is. */
    var query: String = ""
        private set

    /** Where the query starts in [text]; -1 when none is being typed. */
    var start: Int = -1
        private set

    /**
     * Start and outcome of the last onTextChanged, read by isMentionAt.
     */
    private var lastEditStart = -1
    private var lastEditHitMention = false

    /** The text the field should show. */
    fun toText(): String = text

    /**
     * Where each mentioned person appears in [text], as links for the server: one per occurrence,
     * with the person's id and the position and length of the "@username" in the text.
     */
    val mentionLinks: List<com.flipboard.data.models.MentionLink>
        get() {
            val links = mutableListOf<com.flipboard.data.models.MentionLink>()
            for (mention in mentions) {
                val mentionText = mention.text
                // The search ignores case, so "@Ann" in the text counts for username "ann"; each
                // search resumes after the previous hit.
                var index = text.indexOf(mentionText, 0, ignoreCase = true)
                while (index >= 0) {
                    links.add(
                        com.flipboard.data.models.MentionLink(
                            type = "user",
                            userid = mention.id,
                            startIndex = index,
                            length = mentionText.length,
                        )
                    )
                    index = text.indexOf(mentionText, index + mentionText.length, ignoreCase = true)
                }
            }
            // Sorted across all people: "@bo and @al", with mentions held as al then bo, yields
            // positions 0 then 8.
            return links.sortedBy { it.startIndex }
        }

    /**
     * Takes an edit of the field: the characters from [start] to [oldEnd] of the previous text
     * became those from [start] to [newEnd] of [newText]. An edit that touches a mention removes
     * the whole mention from the text (and from [mentions] when it no longer appears); otherwise
     * the text becomes [newText] and the query at the cursor is looked for.
     */
    fun onTextChanged(start: Int, oldEnd: Int, newEnd: Int, newText: String) {
        lastEditStart = start
        lastEditHitMention = false
        val old = text
        // Iterates over a copy because a touched mention may be removed from mentions inside the
        // loop.
        for (mention in mentions.toList()) {
            val mentionText = mention.text
            var index = old.indexOf(mentionText, 0, ignoreCase = true)
            while (index >= 0) {
                val end = index + mentionText.length
                // A deletion or replacement touches a mention when its old range overlaps the
                // mention. A pure insertion touches it only strictly inside, so typing right
                // before or after "@ann" keeps the mention.
                val touches = if (oldEnd > start) start < end && oldEnd > index else start in (index + 1) until end
                if (touches) {
                    // The edit itself is dropped, and the text becomes the old text minus this
                    // mention. For example, "hi @ann x" with the "n" at 6 deleted (start 6, oldEnd
                    // 7) becomes "hi  x".
                    text = old.removeRange(index, end)
                    // The person stays in mentions while another occurrence remains in the text.
                    if (text.indexOf(mentionText, 0, ignoreCase = true) < 0) {
                        mentions.remove(mention)
                    }
                    lastEditHitMention = true
                    clearQuery()
                    return
                }
                index = old.indexOf(mentionText, index + 1, ignoreCase = true)
            }
        }
        text = newText
        // newEnd serves as the cursor, at the end of the inserted text.
        findQuery(newEnd)
    }

    /** Whether the last edit, made at [position], landed on a mention (and so removed it). */
    fun isMentionAt(position: Int): Boolean = lastEditHitMention && position == lastEditStart

    /**
     * Puts [mention] in place of the query being typed (or at the end when none is), followed by
     * a space, and adds it to [mentions].
     */
    fun addMention(mention: Mention) {
        val insert = mention.text + " "
        // With a query, text "hey @jo" with query "@jo" at 4 becomes "hey @josh ". Without one,
        // the mention is appended after a space, unless the text is empty or already ends in a
        // space. The range check keeps a query position that no longer fits the text from reaching
        // replaceRange.
        text = if (isActive && start >= 0 && start + query.length <= text.length) {
            text.replaceRange(start, start + query.length, insert)
        } else {
            (if (text.isEmpty() || text.endsWith(" ")) text else "$text ") + insert
        }
        if (mentions.none { it.username == mention.username }) {
            mentions.add(mention)
        }
        clearQuery()
    }

    private fun findQuery(cursor: Int) {
        clearQuery()
        // There is no query when the cursor is at 0 or past the end of the text.
        if (cursor <= 0 || cursor > text.length) return
        var i = cursor - 1
        while (i >= 0) {
            val c = text[i]
            if (c == '@') {
                // An "@" counts only at the start of the text or after whitespace, so "a@b" starts
                // no query. "hey @jo" with the cursor at 7 gives start 4 and query "@jo".
                if (i == 0 || text[i - 1].isWhitespace()) {
                    isActive = true
                    start = i
                    query = text.substring(i, cursor)
                }
                return
            }
            // Whitespace found before any "@" means the cursor is not inside a query.
            if (c.isWhitespace()) return
            i--
        }
    }

    private fun clearQuery() {
        isActive = false
        query = ""
        start = -1
    }
}
