package app.feed.actionbar

import app.events.MessageBus
import flipboard.service.Section

/** The events of [Section]'s feed loads (beginning, each item, end, errors), as the feed page reads them. */
val Section.eventBus: MessageBus<Section.FeedEmission>
    get() = feedEvents

/** Whether the section is one of the special feeds that are neither refreshed nor pulled to refresh. */
val Section.isSpecialKind: Boolean
    get() = isSpecialFeed
