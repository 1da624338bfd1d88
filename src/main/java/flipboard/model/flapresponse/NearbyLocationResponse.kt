package flipboard.model.flapresponse

/**
 * Sections near a location.
 */
class NearbyLocationResponse : FlipboardBaseResponse() {
    /** The local topics near the location, each with its proximityRank (1 for the closest). */
    var items: List<flipboard.model.FeedSection> = emptyList()
}
