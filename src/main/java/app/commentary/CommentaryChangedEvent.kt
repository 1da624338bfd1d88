package app.commentary

/**
 * Posted on the app's event bus (events.EventBus) when the user added a comment to an item:
 * [itemId] is the item, [socialActivityId] the thread the comment hangs on, and
 * [sectionRemoteId] the section the item was shown in.
 */
data class CommentaryChangedEvent(
    val itemId: String,
    val socialActivityId: String,
    val sectionRemoteId: String,
)
