/*
 * Extends the base response with stream, the feed's items, which stays null until set.
 */
package flipboard.model

import flipboard.model.flapresponse.FlipboardBaseResponse

/**
 * A feed fetched as one JSON document rather than a stream of items.
 */
class FeedItemStream : FlipboardBaseResponse() {
    var stream: List<FeedItem>? = null
}
