package flipboard.service

/**
 * Posted on the companion bus of [User] when the user's list of sections changed (a section was
 * followed, unfollowed or moved); [titlesChanged] tells that section titles may read differently.
 */
class SectionsChanged(user: User, val titlesChanged: Boolean) : UserHolder(user)
