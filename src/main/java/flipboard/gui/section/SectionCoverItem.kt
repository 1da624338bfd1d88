/*
 * Lets a SectionPage host an already built view group as its only child, with no feed item, no
 * binding, and no scrolling or swiping.
 */
package flipboard.gui.section

import android.view.View
import android.view.ViewGroup
import flipboard.gui.section.item.ChildViewHolder
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * A [ChildViewHolder] that simplifies embedding single page views into a [SectionPage].
 */
class SectionCoverItem(private val sectionCover: ViewGroup) : ChildViewHolder {

    override fun getView(): View {
        return sectionCover
    }

    override fun getItem():Nothing? {
        return null
    }

    override fun canScrollBy(offset: Int): Boolean {
        return false
    }

    /**
     * Binding does nothing; the wrapped view is set up by whoever creates it, as InviteSectionView
     * does with setInvite.
     */
    override fun bindItem(originSection: Section?, section: Section, item: FeedItem) {
    }

    override fun isSwipeEnabled(): Boolean {
        return false
    }
}
