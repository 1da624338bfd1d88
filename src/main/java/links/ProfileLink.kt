/*
 * Both properties read through to sectionLink on each access, and data-class equality compares
 * only the wrapped link.
 */
package links

import com.flipboard.data.models.ValidSectionLink

/**
 * A tapped link to a profile (a mentioned user, a comment's author): the section to open.
 */
data class ProfileLink(val sectionLink: ValidSectionLink) {
    val remoteId: String
        get() = sectionLink.remoteId

    val title: String?
        get() = sectionLink.title
}
