package comments

import flipboard.model.FeedItem

/**
 * The screen that shows a comments list: it knows which comment the user is on (the one just
 * posted, or being replied to), so the list can scroll to it.
 */
interface CommentaryHandler {
    /** The comment the screen is focused on, or null to go to the end of the list. */
    fun currentItem(): FeedItem?
}
