/*
 * Marks item types that carry a possibly null link to another section.
 */
package feed

import com.flipboard.data.models.ValidSectionLink

/** A valid item that links to a section of its own ([sectionLink], e.g. a magazine or a profile). */
interface ValidSectionItem {
    val sectionLink: ValidSectionLink?
}
