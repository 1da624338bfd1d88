package usage

import android.content.Intent
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory

/**
 * Records usage events for the ways the user enters the app.
 */
object UsageTracker {

    /**
     * What a section opened from [ad] records as its paging cursor: the ad's type, reported with
     * the section's usage events as the referring ad type.
     */
    @JvmStatic
    fun pagingCursorFor(ad: Ad): String? = ad.ad_type

    /**
     * Submits an app "enter" event for a launch [intent] (from a widget, shortcut or link). The
     * event's nav_from is [navFrom], else the intent's "launch_from" extra; [sectionId] and
     * [itemId] are added when known.
     */
    @JvmStatic
    fun trackIntent(intent: Intent, sectionId: String?, itemId: String?, navFrom: String?) {
        UsageEvent.create(EventAction.enter, EventCategory.app).apply {
            set(CommonEventData.nav_from, navFrom ?: intent.getStringExtra("launch_from"))
            intent.data?.let { set(CommonEventData.url, it.toString()) }
            if (sectionId != null) set(CommonEventData.section_id, sectionId)
            if (itemId != null) set(CommonEventData.item_id, itemId)
        }.submit()
    }

    /**
     * A new event of [category] and [action] about [section] and, when given, [item]: it carries
     * the section id, the item id and url, and the item's [service] as partner id. The caller adds
     * its own fields and submits it.
     */
    @JvmStatic
    @JvmOverloads
    fun createEvent(
        category: EventCategory,
        action: EventAction,
        section: Section?,
        item: FeedItem? = null,
        service: String? = null
    ): UsageEvent {
        val event = UsageEvent.create(action, category)
        section?.let { event.set(CommonEventData.section_id, it.remoteId) }
        if (item != null) {
            event.set(CommonEventData.item_id, item.id)
            event.set(CommonEventData.url, item.sourceURL)
        }
        service?.let { event.set(CommonEventData.partner_id, it) }
        return event
    }

    /** The same as [createEvent]. */
    @JvmStatic
    @JvmOverloads
    fun create(
        category: EventCategory,
        action: EventAction,
        section: Section?,
        item: FeedItem? = null,
        service: String? = null
    ): UsageEvent = createEvent(category, action, section, item, service)

    /**
     * Submits a click event for the "personalize" button of a feed's action bar, shown on
     * [activity] (its screen name goes in nav_from).
     */
    @JvmStatic
    fun trackPersonalizeClick(activity: android.app.Activity?) {
        UsageEvent.create(EventAction.click, EventCategory.general).apply {
            set(CommonEventData.type, "personalize")
            activity?.let { set(CommonEventData.nav_from, it.javaClass.simpleName) }
        }.submit()
    }

    /**
     * Submits a display event for the UI state [state] (such as "loading") shown on [activity]
     * (its screen name goes in nav_from).
     */
    @JvmStatic
    fun trackState(activity: android.app.Activity?, state: String) {
        UsageEvent.create(EventAction.display, EventCategory.general).apply {
            set(CommonEventData.type, state)
            activity?.let { set(CommonEventData.nav_from, it.javaClass.simpleName) }
        }.submit()
    }
}
