/*
 * Single-property contract that exposes an item's optional author section link.
 */
package app.feed.video

import com.flipboard.data.models.ValidSectionLink

/**
 * A valid item that knows the link to its author's section ([authorLink]); null when the author
 * has no section.
 */
interface AuthorInterface {
    val authorLink: ValidSectionLink?
}
