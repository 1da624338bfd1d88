package flipboard.galleNex

import flipboard.model.Magazine
import flipboard.model.flapresponse.FlipboardBaseResponse

/**
 * The answer to creating a magazine.
 */
class GalleNexResponse : FlipboardBaseResponse() {
    /** The magazine that was made; null when the server did not send it. */
    var magazine: Magazine? = null
}
