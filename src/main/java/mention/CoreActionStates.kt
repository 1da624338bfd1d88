/*
 * update recomputes the active query from the text before the cursor and prunes the picked
 * mentions; addMention records a pick and clears the query until the next update.
 */
package mention

import app.feed.video.Mention

/**
 * The mentions of one piece of text being written: the mention being typed now (the word after an
 * "@" at the cursor, see [update]) and the mentions already picked for the text.
 */
class CoreActionStates {
    /**
     * Insertion-ordered, so picks keep their order and a repeated pick is stored once;
     * selectedMentions hands out this set itself.
     */
    private val selected = LinkedHashSet<Mention>()
    private var activeQuery: String? = null

    /** Whether the user is typing a mention, so suggestions should be searched for [query]. */
    fun isActive(): Boolean = activeQuery != null

    /** What was typed after the "@" of the mention being typed; empty when none is. */
    fun query(): String = activeQuery.orEmpty()

    /** The mentions picked so far, in the order they were picked. */
    fun selectedMentions(): Set<Mention> = selected

    /**
     * Records a picked mention (it ends the mention being typed, as the text field puts the
     * mention's name in place of the typed query).
     */
    fun addMention(mention: Mention) {
        selected.add(mention)
        activeQuery = null
    }

    /**
     * Follows an edit of the text: the mention being typed is the run of non-blank characters
     * between an "@" (at the start or after a space) and [cursor]; picked mentions whose display
     * name no longer appears in [text] are dropped.
     */
    fun update(text: String, cursor: Int) {
        // A cursor outside the text is clamped, so cursor 0 gives an empty word and no query.
        val end = cursor.coerceIn(0, text.length)
        // For example, text "hi @jo" with cursor 6: the search back from index 5 finds the space
        // at 2, so wordStart is 3, the word is "@jo" and the query is "jo".
        val wordStart = text.lastIndexOfAny(charArrayOf(' ', '\n', '\t'), end - 1) + 1
        val word = text.substring(wordStart, end)
        activeQuery = if (word.startsWith("@")) word.substring(1) else null
        // A pick stays while its display name appears anywhere in the text; a pick with an empty
        // display name is always dropped.
        selected.retainAll { it.displayName.isNotEmpty() && text.contains(it.displayName) }
    }
}
