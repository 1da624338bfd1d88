/*
 * Extends the shared answer fields with one page of people and the key for the next page.
 */
package flipboard.model.flapresponse

import flipboard.model.Commentary

/**
 * One page of a community group's members or experts; [pageKey] asks for the next page and is
 * null on the last one.
 */
class GroupContributorsResponse : FlipboardBaseResponse() {
    /**
     * Starts as an empty list.
     */
    var contributors: List<Commentary> = emptyList()
    var pageKey: String? = null
}
