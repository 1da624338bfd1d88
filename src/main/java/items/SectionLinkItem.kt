package items

import com.flipboard.data.models.ValidSectionLink

/** An item that stands for a section: opening it opens the section. */
interface SectionLinkItem {
    /** The section the item opens. */
    fun sectionLink(): ValidSectionLink
}
