package flipboard.service

/**
 * Posted on [User.eventBus] when a section was added to or removed from the user's favorites;
 * [section] is null when the user no longer has the section.
 */
class FavoriteEvent(user: User, val section: Section?) : UserHolder(user)
