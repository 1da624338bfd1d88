/*
 * Turns a feed item's author into a section link: authorKey picks a remote id, and buildAuthorLink
 * returns null without one or otherwise fills a ValidSectionLink of type "author" with the item's
 * feed type, text, author image, service and privacy.
 */
package app.ads2

import com.flipboard.data.models.ValidSectionLink
import flipboard.model.FeedItem
import flipboard.model.toValidImage
import flipboard.service.Section

object AuthorSectionLinks {
    /**
     * A username wins over a userid even when both are present. If only a userid exists, the id
     * comes from remoteIdForUserId.
     */
    private fun authorKey(item: FeedItem): String? {
        val authorUsername = item.getAuthorUsername()
        val userid = item.getUserid()
        return if (authorUsername != null) {
            Section.remoteIdForUsername(authorUsername)
        } else if (userid != null) {
            Section.remoteIdForUserId(userid)
        } else {
            null
        }
    }

    /**
     * Builds a [ValidSectionLink] describing the item's author. Returns null when the item has
     * neither an authorUsername nor a userid.
     */
    fun buildAuthorLink(item: FeedItem): ValidSectionLink? {
        // With no key, no link is built.
        val key = authorKey(item) ?: return null
        return ValidSectionLink(
            key,
            "author",
            item.getFeedType(),
            item.getTitle(),
            item.getDescription(),
            item.getAuthorImage()?.toValidImage(),
            service = item.getService(),
            isPrivate = item.get_private(),
            displayName = item.getAuthorDisplayName()
        )
    }
}
