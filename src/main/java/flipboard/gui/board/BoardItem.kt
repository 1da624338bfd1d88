/*
 * Models board entries as a creator slot or a section with an optional feed view, each holding a
 * mutable index.
 */
package flipboard.gui.board

import flipboard.service.Section

internal sealed class BoardItem(var index: Int) {

    class CreatorItem(index: Int) : BoardItem(index) {
        override fun toString() = "CREATOR"
    }

    class SectionItem(index: Int, val section: Section) : BoardItem(index) {
        var info: SectionFeedView? = null
        override fun toString() = section.title + " : " + section.remoteId
    }
}
