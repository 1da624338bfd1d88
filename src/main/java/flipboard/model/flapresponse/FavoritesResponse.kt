/*
 * Extends the shared answer fields with the favorite sections, an opted-out group and a list
 * version.
 */
package flipboard.model.flapresponse

import flipboard.model.FeedSection

/**
 * The user's home carousel favourites, as the server returns them.
 */
class FavoritesResponse : FlipboardBaseResponse() {
    /** The favorite sections, in carousel order; null when the answer carries no list. */
    var results: List<FeedSection>? = null
    /** The sections the user opted out of. */
    var optOut: OptOut? = null
    /** The server's version of the list. */
    var version: Int = 0

    /**
     * Wraps the opted-out sections; its list stays null until the answer fills it.
     */
    class OptOut {
        var feedSections: List<FeedSection>? = null
    }
}
