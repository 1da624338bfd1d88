package flipboard.service

/** Posted on [User.eventBus] when the boards recommended to [user] changed and should be fetched again. */
class RecommendedBoardsChanged(user: User) : UserHolder(user)
