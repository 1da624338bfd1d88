package flipboard.model

import com.flipboard.data.models.ValidSectionLink

/**
 * The validated form of this link, or null when it has no remote id to open. The title doubles
 * as the display name (for links to people it is their name).
 */
fun FeedSectionLink.toValidSectionLink(): ValidSectionLink? {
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
