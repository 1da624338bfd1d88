package flipboard.service

/**
 * Posted on the user event bus when the server reports a new unread-notification count.
 */
class UnreadNotificationsUpdated(user: User, val unreadCount: Int) : UserHolder(user)
