package flipboard.service

/**
 * Starts a refresh of [section]'s feed through [FeedUpdater]. Returns true when a request was
 * started, false when it was aborted or the section did not qualify.
 */
fun refreshSection(section: Section, wasAutoRefresh: Boolean, isNgl: Boolean): Boolean =
    FeedUpdater.refreshSection(section, wasAutoRefresh, isNgl)
