package flipboard.model.flapresponse

/**
 * Two short links to the same article: [nonCrediblatarUrl], which credits the sharer, and
 * [noTrackerUrl], which carries no tracking of the sharer.
 */
data class ShortenURLMultipleLinkResponse(val nonCrediblatarUrl: String?, val noTrackerUrl: String?)
