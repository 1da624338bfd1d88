package flipboard.service

/** Starts a refresh of [section]'s feed, see [FeedUpdater.updateFeed]. */
fun updateFeed(section: Section, isAuto: Boolean, userRefresh: Boolean): Boolean =
    FeedUpdater.updateFeed(section, isAuto, userRefresh)
