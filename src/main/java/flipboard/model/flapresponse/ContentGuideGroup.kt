/*
 * A plain holder pairing a title with related section links.
 */
package flipboard.model.flapresponse

import flipboard.model.FeedSectionLink

/** One group of a section's content guide: a titled list of related sections. */
class ContentGuideGroup {
    var title: String? = null
    /**
     * Starts as an empty list.
     */
    var sections: List<FeedSectionLink> = emptyList()
}
