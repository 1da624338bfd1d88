package flipboard.model.flapresponse

/**
 * Sections near a location.
 */
class NearbyLocationResponse : FlipboardBaseResponse()
