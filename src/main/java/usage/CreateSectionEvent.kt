package usage

import flipboard.toolbox.usage.UsageEvent

/**
 * A usage event for a tap on the action [targetId] ("flip_compose"...) of a section feed of the
 * kind [sectionType] (its feed type); the caller submits it.
 */
fun createSectionEvent(sectionType: String, targetId: String): UsageEvent =
    UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.section).apply {
        set(UsageEvent.CommonEventData.type, sectionType)
        set(UsageEvent.CommonEventData.target_id, targetId)
    }
