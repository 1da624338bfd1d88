/*
 * Adds the unread count, 0 until set, to the shared answer fields.
 */
package flipboard.model.flapresponse

/**
 * The answer to an unreadCount request: how many notifications the user has not seen.
 */
class UnreadNotificationsResponse : FlipboardBaseResponse() {
    var unreadCount: Int = 0
}
