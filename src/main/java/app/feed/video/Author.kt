package app.feed.video

import com.flipboard.data.models.ValidSectionLink

/**
 * Who made an item, and the link to their profile.
 */
data class Author(
    val name: String,
    val sectionLink: ValidSectionLink
)
