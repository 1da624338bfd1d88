/*
 * Builds usage events in the general category or, from a section, item and source, in a given
 * category.
 */
package util

import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

object UsageEventFactory {
    /** An event of [action] about the app as a whole. */
    @JvmStatic
    fun create(action: UsageEvent.EventAction): UsageEvent =
        UsageEvent.create(action, UsageEvent.EventCategory.general)

    /**
     * An event of [action] in [category] about [item] as shown in [section]: the event data name
     * the section, the item and the item's type, and [service] (where the item comes from) as
     * its source.
     */
    @JvmStatic
    fun create(
        category: UsageEvent.EventCategory,
        action: UsageEvent.EventAction,
        section: Section?,
        item: FeedItem?,
        service: String?
    ): UsageEvent {
        val event = UsageEvent.create(action, category)
        // Each piece of event data is set only when its argument is not null, so a call with all
        // nulls gives a bare event of that action and category.
        if (section != null) {
            event.set(UsageEvent.CommonEventData.section_id, section.remoteId)
        }
        if (item != null) {
            event.set(UsageEvent.CommonEventData.item_id, item.id)
            // The item type sits next to the item id so events can be split by kind of item.
            event.set(UsageEvent.CommonEventData.item_type, item.type)
        }
        if (service != null) {
            // The service is recorded as the event's source.
            event.set(UsageEvent.CommonEventData.source, service)
        }
        return event
    }
}
