package usage

import flipboard.model.Ad
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * Reports that [ad] scrolled into view in [section]'s feed: it landed at [placementIndex] among
 * the feed's items, in the ad slot [adPosition], [drift] rows from where it was meant to go.
 */
fun submitAdPlacementEvent(section: Section, placementIndex: Int, adPosition: Int, drift: Int, ad: Ad) {
    UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.section).apply {
        set(UsageEvent.CommonEventData.section_id, section.remoteId)
        set(UsageEvent.CommonEventData.item_type, "ad_placement")
        set(UsageEvent.CommonEventData.ad_id, ad.ad_id)
        set(UsageEvent.CommonEventData.ad_type, ad.ad_type)
        set(UsageEvent.CommonEventData.page_num, adPosition)
        set(UsageEvent.CommonEventData.number_items, placementIndex)
        set(UsageEvent.CommonEventData.view_count, drift)
    }.submit()
}
