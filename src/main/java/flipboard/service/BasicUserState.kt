package flipboard.service

/**
 * Posted on [User.eventBus] when something about the user changed that views showing the user's
 * state (group membership, profile) should read again.
 */
class BasicUserState(user: User) : UserHolder(user)
