/*
 * Builds ValidSectionLink values from three sources: a FeedSectionLink, a live Section, or a
 * FeedItem that stands for a section. The link and item forms return null unless they find a
 * non-blank remote id, while the Section form always builds a link.
 */
package flipboard.model

import com.flipboard.data.models.ValidSectionLink

/**
 * The validated form of this link, or null when it has no remote id to open. The title doubles
 * as the display name (for links to people it is their name).
 */
fun FeedSectionLink.toValidSectionLink(): ValidSectionLink? {
    // A blank id is rejected as well as a null one, so " " gives null.
    val id = remoteid?.takeIf { it.isNotBlank() } ?: return null
    return ValidSectionLink(
        remoteId = id,
        type = type,
        feedType = feedType,
        title = title,
        description = description,
        image = image?.toValidImage(),
        service = service,
        isPrivate = _private,
        displayName = title,
        imageUrl = image?.largestAvailableUrl,
    )
}

/** The validated link to [section] (a section always has a remote id to open). */
fun toValidSectionLink(section: flipboard.service.Section): ValidSectionLink =
    ValidSectionLink(
        remoteId = section.remoteId,
        feedType = section.feedType,
        title = section.title,
        description = section.tocSection.description,
        service = section.tocSection.service,
        isPrivate = section.isPrivate,
        displayName = section.displayTitle,
        imageUrl = section.getImageUrl(),
    )

/**
 * The link to the section a section item (a tab, a topic tile...) opens: the item's linked
 * section, or the item's own remote id; null when it names no section to open.
 */
fun FeedItem.toValidSectionLink(): ValidSectionLink? {
    val linked: FeedSection? = section
    // The linked section's id comes first and the item's own id is used only when it is null. A
    // blank linked id is therefore not replaced by the item's id and yields null.
    val id = (linked?.remoteid ?: remoteid)?.takeIf { it.isNotBlank() } ?: return null
    // The image is taken from the linked section's image, then its tile image, then the item's own
    // image.
    val linkImage = linked?.image ?: linked?.tileImage ?: image
    val linkTitle = linked?.title ?: title
    return ValidSectionLink(
        remoteId = id,
        feedType = linked?.feedType ?: feedType,
        title = linkTitle,
        description = linked?.description ?: description,
        image = linkImage?.toValidImage(),
        service = linked?.service ?: service,
        isPrivate = linked?._private ?: _private,
        displayName = linkTitle,
        imageUrl = linkImage?.largestAvailableUrl,
    )
}
