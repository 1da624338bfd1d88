/*
 * Plain mutable holder: franchiseItem is fixed at construction, while the other fields start null
 * or 0 and are filled in by whoever builds the page.
 */
package flipboard.gui.section

import flipboard.model.FeedItem

/**
 * Where a page stands within a franchise (a group item whose children are laid out over several
 * pages): the franchise's [title], the section that shows all of it ([detailRemoteId],
 * [detailTitle]), and this page's [groupIndex] among the [groupCount] pages.
 */
class FranchiseMeta(val franchiseItem: FeedItem) {
    var title: String? = null
    var detailRemoteId: String? = null
    var detailTitle: String? = null
    var groupIndex: Int = 0
    var groupCount: Int = 0
}
