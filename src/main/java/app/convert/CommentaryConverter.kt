/*
 * Maps a network response Item onto the Commentary model field by field, recursing into referring
 * items and handing images and section links to the image and section-link converters.
 */
package app.convert

import com.flipboard.data.models.Commentary
import com.flipboard.networking.flap.response.Item

object CommentaryConverter {

    fun toCommentary(item: Item): Commentary {
        // A rejected author image becomes null, and section links that fail conversion are
        // dropped, while referredByItems keeps one converted entry per source item.
        return Commentary(
            id = item.id,
            type = item.type,
            text = item.text,
            dateCreated = item.dateCreated,
            authorDisplayName = item.authorDisplayName,
            authorUsername = item.authorUsername,
            authorDescription = item.authorDescription,
            authorImage = item.authorImage?.let { ImageConverter.toValidImage(it) },
            count = item.count,
            referredByItems = item.referredByItems?.map { toCommentary(it) },
            userid = item.userid,
            sectionLinks = item.sectionLinks?.mapNotNull { SectionLinkConverter.toValidSectionLink(it) },
            sourceURL = item.sourceURL,
            hidden = item.hidden,
            isPrivate = item.isPrivate,
            canDelete = item.canDelete
        )
    }
}
