package flipboard.model

import flipboard.model.flapresponse.FlipboardBaseResponse

/**
 * The lists of the user (such as thanks lists), one page at a time.
 */
class MyListResult : FlipboardBaseResponse() {
    /** The lists on this page, each as a section (for the "local" page, nearby places). */
    var items: List<FeedSection> = emptyList()
}
