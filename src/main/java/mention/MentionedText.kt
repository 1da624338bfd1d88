/*
 * Finds mentions by plain substring search for each eligible link's name in the comment text.
 * Links are searched in list order, so where names overlap the earlier link keeps the range; the
 * result is then sorted by start.
 */
package mention

import com.flipboard.data.models.Commentary

/** A text with the [mentions] in it of the people and sections it links to. */
class MentionedText(val text: String, val mentions: List<Mention>) {

    companion object {
        /**
         * The comment's text with its mentions: every place the text names one of the comment's
         * links (by "@name" or the name alone) other than the author's own. Mentions don't
         * overlap; each is kept under the link's [com.flipboard.data.models.ValidSectionLink.name].
         */
        @JvmStatic
        fun fromCommentary(commentary: Commentary): MentionedText {
            val text = commentary.text ?: ""
            val mentions = ArrayList<Mention>()
            // Author and disabled links never yield a mention, and null sectionLinks counts as no
            // links.
            val links = commentary.sectionLinks.orEmpty().filter { !it.isAuthor && !it.isDisabled }
            for (link in links) {
                val name = link.name ?: continue
                if (name.isEmpty()) continue
                // "@name" is tried first, and the bare name only when no "@name" range was kept;
                // in "@ann met ann", only 0 until 4 becomes a mention.
                for (candidate in listOf("@$name", name)) {
                    var index = text.indexOf(candidate)
                    var found = false
                    while (index >= 0) {
                        val end = index + candidate.length
                        // Half-open overlap test: a new 5 until 9 clashes with a kept 2 until 6 (5
                        // < 6 and 2 < 9), while 6 until 9 would not.
                        if (mentions.none { index < it.end && it.start < end }) {
                            mentions.add(Mention(name, index, end))
                            found = true
                        }
                        // Searching again from end keeps one candidate's own matches from
                        // overlapping each other.
                        index = text.indexOf(candidate, end)
                    }
                    if (found) break
                }
            }
            mentions.sortBy { it.start }
            return MentionedText(text, mentions)
        }
    }
}
