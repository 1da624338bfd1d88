package flipboard.model

import app.events.MessageBus

/**
 * Sections whose shown title (or masthead) changed, as their table-of-contents entry. Screens that
 * show section titles (the home carousel's title strip) listen to it and relayout.
 */
val sectionTitleBus: MessageBus<TocSection> = MessageBus()
