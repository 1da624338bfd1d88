/*
 * Contract for items that always carry an author name and a non-null profile link.
 */
package app.feed.video

import com.flipboard.data.models.ValidSectionLink

/**
 * An item shown with its author's name, linking to the author's profile.
 */
interface Attributed {
    val authorName: String
    val sectionLink: ValidSectionLink
}
