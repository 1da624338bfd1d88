/*
 * Builds a FeedSectionLink from a Section and its TocSection by copying fields one by one into a
 * new link.
 */
package flipboard.model.utils

import flipboard.model.FeedSectionLink
import flipboard.model.TocSection
import flipboard.service.Section

/** Turns sections into the link form feed items carry. */
object ConversionHelper {
    /** A link to [section], with the title, type, service and privacy of its [tocSection]. */
    @JvmStatic
    fun sectionToFeedSectionLink(section: Section, tocSection: TocSection): FeedSectionLink {
        val link = FeedSectionLink()
        link.remoteid = section.remoteId
        link.title = section.title
        link.feedType = section.feedType
        // type also takes the section's feed type, so both fields hold the same value.
        link.type = section.feedType
        // Only the service comes from the TocSection; every other field comes from the Section.
        link.service = tocSection.service
        link._private = section.isPrivate
        return link
    }
}
