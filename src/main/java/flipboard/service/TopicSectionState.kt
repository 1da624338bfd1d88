package flipboard.service

/**
 * Posted on [User.eventBus] when a board's topic section changed (title, description, topics),
 * so views showing [section] for [user] redraw it.
 */
class TopicSectionState(user: User, val section: Section) : UserHolder(user)
