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

    /**
     * [createEvent] for an item shown on page [pageNum] of the section; a negative [pageNum]
     * (unknown page) leaves page_num unset.
     */
    @JvmStatic
    fun createEvent(
        category: EventCategory,
        action: EventAction,
        section: Section?,
        item: FeedItem?,
        service: String?,
        pageNum: Int
    ): UsageEvent {
        val event = createEvent(category, action, section, item, service)
        if (pageNum >= 0) event.set(CommonEventData.page_num, pageNum)
        return event
    }

    /** Records that [item] of [section] was opened, from the page [pageNum] of the section. */
    @JvmStatic
    fun logItemUsage(section: Section?, item: FeedItem, pageNum: Int) {
        createEvent(EventCategory.item, EventAction.enter, section, item, item.service, pageNum).submit()
    }

    /** Records a tap on [item], shown at [position] in a list of stories of [section]. */
    @JvmStatic
    fun recordStory(section: Section?, item: FeedItem, position: Int) {
        createEvent(EventCategory.item, EventAction.click, section, item, item.service, position).submit()
    }

    /** The same as [createEvent], by the name item menus use. */
    @JvmStatic
    @JvmOverloads
    fun createItemEvent(
        category: EventCategory,
        action: EventAction,
        section: Section?,
        item: FeedItem? = null,
        service: String? = null
    ): UsageEvent = createEvent(category, action, section, item, service)

    /**
     * Shares the magazine [magazineTitle] from [accountName]'s account: opens the system share sheet
     * with [shortUrl] and logs the share (section and magazine id [magazineId], the permalink
     * [permalink] as partner id, [magazineUrl] as url).
     */
    @JvmStatic
    fun logShare(
        activity: android.app.Activity,
        accountName: String?,
        magazineId: String,
        shortUrl: String,
        permalink: String,
        magazineTitle: String,
        magazineUrl: String?,
        navFrom: String
    ) {
        val text = if (accountName.isNullOrEmpty()) "$magazineTitle $shortUrl" else "$magazineTitle ($accountName) $shortUrl"
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, magazineTitle)
            putExtra(Intent.EXTRA_TEXT, text)
        }
        activity.startActivity(Intent.createChooser(send, magazineTitle))
        UsageEvent.create(EventAction.share, EventCategory.magazine).apply {
            set(CommonEventData.section_id, magazineId)
            set(CommonEventData.magazine_id, magazineId)
            set(CommonEventData.partner_id, permalink)
            set(CommonEventData.url, magazineUrl ?: shortUrl)
            set(CommonEventData.nav_from, navFrom)
        }.submit()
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
        submitScreenEvent(EventAction.click, "personalize", activity)
    }

    /**
     * Submits a click event for an "invite" button (inviting friends to a topic), shown on
     * [activity] (its screen name goes in nav_from).
     */
    @JvmStatic
    fun trackInvite(activity: android.app.Activity?) {
        submitScreenEvent(EventAction.click, "invite", activity)
    }

    /** The same as [trackState]: a display event for the UI state [state] on [activity]. */
    @JvmStatic
    fun trackEvent(activity: android.app.Activity?, state: String) = trackState(activity, state)

    /**
     * Submits a display event for the UI state [state] (such as "loading") shown on [activity]
     * (its screen name goes in nav_from).
     */
    @JvmStatic
    fun trackState(activity: android.app.Activity?, state: String) {
        submitScreenEvent(EventAction.display, state, activity)
    }

    /** Submits a general [action] event of [type], with [activity]'s screen name as nav_from. */
    private fun submitScreenEvent(action: EventAction, type: String, activity: android.app.Activity?) {
        UsageEvent.create(action, EventCategory.general).apply {
            set(CommonEventData.type, type)
            activity?.let { set(CommonEventData.nav_from, it.javaClass.simpleName) }
        }.submit()
    }

    /**
     * Submits a "display" event for a prompt of [type] (for example create_account) shown for
     * [method] (the reason the prompt came up).
     */
    @JvmStatic
    fun trackPromptShown(type: UsageEvent.EventDataType, method: UsageEvent.MethodEventData) {
        promptEvent(EventAction.display, type, method).submit()
    }

    /** Submits the event for the user accepting a prompt of [type] shown for [method]. */
    @JvmStatic
    fun trackPromptAccepted(type: UsageEvent.EventDataType, method: UsageEvent.MethodEventData) {
        promptEvent(EventAction.tap_action, type, method).apply {
            set(CommonEventData.target_id, CommonEventData.accept)
        }.submit()
    }

    /** A new general [action] event about a prompt of [type] shown for [method]. */
    private fun promptEvent(
        action: EventAction,
        type: UsageEvent.EventDataType,
        method: UsageEvent.MethodEventData
    ): UsageEvent = UsageEvent.create(action, EventCategory.general).apply {
        set(CommonEventData.type, type)
        set(CommonEventData.method, method)
    }

    /**
     * The usage event of a link shared into the app: the section's [feedType] (null when shared
     * from outside a section) and where the share came from ([navFrom]).
     */
    fun createShareEvent(feedType: String?, navFrom: String?): UsageEvent =
        UsageEvent.create(UsageEvent.EventAction.share, UsageEvent.EventCategory.item)
            .set(UsageEvent.CommonEventData.type, feedType)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)

    /**
     * A new "tap create" event for the create-flip action of a section of [feedType], opened from
     * [navFrom]; the caller submits it.
     */
    @JvmStatic
    fun createFlipEvent(feedType: String?, navFrom: String): UsageEvent {
        val event = UsageEvent.create(EventAction.tap_create, EventCategory.magazine)
        event.set(CommonEventData.type, feedType)
        event.set(CommonEventData.nav_from, navFrom)
        return event
    }
}
