/*
 * Holds one mention's target (a user or section id, marked by type) and its span in the text. A
 * new link has every field null or 0, which is an empty span at the start.
 */
package flipboard.model

import ui.CoreActionConfig

/**
 * A mention in a post or comment: which part of the text ([startIndex], [length]) links to which
 * user or section. Sent as a form field, so its string form is its JSON.
 */
class MentionLink(
    var type: String? = null,
    var userid: String? = null,
    var sectionid: String? = null,
    var startIndex: Int = 0,
    var length: Int = 0,
) {
    override fun toString(): String = CoreActionConfig.toJson(this)
}
