/*
 * Extends the shared answer fields with the section links of the blocked users.
 */
package flipboard.model.flapresponse

import flipboard.model.FeedSectionLink

/**
 * The answer to the blocked-users request: one link per user the current user has blocked.
 */
class BlockedUsersResponse : FlipboardBaseResponse() {
    /**
     * Starts as an empty list until the answer fills it.
     */
    var items: List<FeedSectionLink> = emptyList()
}
