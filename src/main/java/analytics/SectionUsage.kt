package analytics

import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import usage.UsageTracker

/** Usage events about a section. */
object SectionUsage {
    /** A new event of [category] and [action] carrying [section]'s id; the caller adds fields and submits it. */
    @JvmStatic
    fun create(category: UsageEvent.EventCategory, action: UsageEvent.EventAction, section: Section): UsageEvent =
        UsageTracker.createEvent(category, action, section)
}
