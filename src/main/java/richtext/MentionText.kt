/*
 * Works like mention.MentionedText, but each range carries its link as a ProfileLink and only
 * links of type user or feed type profile are searched. Earlier links keep the ranges they share
 * with later ones, and the list ends up sorted by start.
 */
package richtext

import com.flipboard.data.models.Commentary
import links.ProfileLink

/**
 * A text with its mentions of people: each mention is a range of [text] linked to a profile.
 */
class MentionText(val text: String, val mentions: List<Mention>) {

    /** The characters [start] until [end] (exclusive) of the text name [link]. */
    class Mention(val start: Int, val end: Int, val link: ProfileLink)

    companion object {
        /**
         * The comment's text with its mentions: every "@name" or name in the text that matches
         * one of the comment's user links (by display name or title). The author's own link is
         * not a mention.
         */
        fun from(commentary: Commentary): MentionText {
            val text = commentary.text ?: ""
            val mentions = ArrayList<Mention>()
            val links = commentary.sectionLinks.orEmpty().filter { !it.isAuthor && (it.type == "user" || it.feedType == "profile") }
            for (link in links) {
                // Candidates are "@displayName", "@title", then the bare title, in that order; the
                // first one that yields a kept range ends the search for this link.
                val names = listOfNotNull(link.displayName?.let { "@$it" }, link.title?.let { "@$it" }, link.title)
                    .filter { it.isNotEmpty() }
                for (name in names) {
                    var index = text.indexOf(name)
                    var found = false
                    while (index >= 0) {
                        val end = index + name.length
                        // Overlap test on half-open ranges: a new 6 until 10 clashes with a kept 4
                        // until 8 (6 < 8 and 4 < 10), while 8 until 10 would not.
                        if (mentions.none { index < it.end && it.start < end }) {
                            mentions.add(Mention(index, end, ProfileLink(link)))
                            found = true
                        }
                        // Searching again from end keeps one name's own matches apart.
                        index = text.indexOf(name, end)
                    }
                    if (found) break
                }
            }
            mentions.sortBy { it.start }
            return MentionText(text, mentions)
        }
    }
}
