package flipboard.model.flapresponse

import flipboard.model.Commentary

/**
 * The contributors or members of a magazine or community group.
 */
class ContributorsResponse : FlipboardBaseResponse() {
    /** The people; null when the server sent none. */
    var contributors: MutableList<Commentary>? = null
}
