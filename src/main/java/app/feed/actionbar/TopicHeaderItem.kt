/*
 * Topic header cover entry holding an optional parent section and an optional list of subsection
 * links.
 */
package app.feed.actionbar

import com.flipboard.data.models.ValidSectionLink
import flipboard.service.Section

class TopicHeaderItem(val parentSection: Section?, val subsections: List<ValidSectionLink>?) : PackageItem(ItemType.Types.ViewType.FEED_HEADER_TOPIC, false, false, false), CoverItem
