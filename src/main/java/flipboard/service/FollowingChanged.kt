package flipboard.service

/**
 * Posted on [User.eventBus] when the user started or stopped following [section], so every
 * follow button and header showing that section can refresh.
 */
class FollowingChanged(user: User, val section: Section) : UserHolder(user)
