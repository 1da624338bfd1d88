/*
 * Read-only contract for section packages shown in a feed; every field except item may be null,
 * typeName included.
 */
package app.feed.video

import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink

/**
 * A valid item that stands for a whole section (a magazine, bundle, topic or profile) shown as a
 * package in a feed: its title, the section's link, the raw [item], its cover [image] and the kind
 * of section, [typeName] ("magazine", "bundle", "topic", "profile").
 */
interface ValidPackage<T> {
    val title: String?
    val link: ValidSectionLink?
    val item: T
    val image: ValidImage?
    val typeName: String?
}
