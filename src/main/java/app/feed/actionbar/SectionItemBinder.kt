/*
 * Sets up a section row's author and avatar taps and its accessibility description from a
 * SectionItemViewModel. Both flags are fixed for the binder's lifetime, so every bind applies the
 * same choices to the same views.
 */
package app.feed.actionbar

import android.view.View
import app.ads2.SectionActionHandler
import app.R

/**
 * Binds the parts of a row that stand for a section (a topic, magazine or profile): with
 * [linkToSection] a tap on its author line opens the section; with [showCount] the row's
 * description includes the section's item or follower count.
 */
class SectionItemBinder(
    private val itemView: View,
    private val actionHandler: SectionActionHandler,
    private val linkToSection: Boolean,
    private val showCount: Boolean
) {
    /**
     * Null when the row's layout lacks this view; bind then leaves it alone.
     */
    private val authorView: View? = itemView.findViewById(R.id.package_item_section_author)
    private val avatarView: View? = itemView.findViewById(R.id.package_item_section_avatar)

    fun bind(item: SectionItemViewModel) {
        if (linkToSection) {
            val open = View.OnClickListener { actionHandler.onSectionLinkClicked(item.sectionLink) }
            authorView?.setOnClickListener(open)
            avatarView?.setOnClickListener(open)
        } else {
            // Removes any listener an earlier bind set on these views, so taps on them do nothing.
            authorView?.setOnClickListener(null)
            avatarView?.setOnClickListener(null)
        }
        val count = item.count
        // With a count, the description is the format string filled with the title (empty when
        // null) and the count. Otherwise it is the title alone, which may be null.
        itemView.contentDescription = if (showCount && count != null) {
            itemView.context.getString(R.string.section_item_description_count_format, item.title ?: "", count)
        } else {
            item.title
        }
    }
}
