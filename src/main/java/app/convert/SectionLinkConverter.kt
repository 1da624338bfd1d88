/*
 * Converts a network SectionLink into a ValidSectionLink, or null when it has no section ID. A
 * missing title becomes "unknown", the section image goes through the image converter, and tags
 * are collapsed into a set, which drops duplicates.
 */
package app.convert

import com.flipboard.data.models.ValidSectionLink
import com.flipboard.networking.flap.response.SectionLink

object SectionLinkConverter {

    fun toValidSectionLink(link: SectionLink): ValidSectionLink? {
        // Without an ID the whole link is discarded, and callers using mapNotNull leave it out of
        // their lists.
        val id = link.sectionID ?: return null

        return ValidSectionLink(
            sectionID = id,
            sectionTitle = link.sectionTitle ?: "unknown",
            sectionDescription = link.sectionDescription,
            rssURL = link.rssURL,
            sectionImageURL = link.sectionImageURL,
            sectionImage = link.sectionImage?.let { ImageConverter.toValidImage(it) },
            sectionSourceDisplayName = link.sectionSourceDisplayName,
            sectionShortTitle = link.sectionShortTitle,
            targetURL = link.targetURL,
            contextID = link.contextID,
            isFlippable = link.isFlippable,
            linkProviderIcon = link.linkProviderIcon,
            tags = link.tags?.let { it.toSet() }
        )
    }
}
