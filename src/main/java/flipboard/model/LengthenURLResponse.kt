package flipboard.model

import flipboard.model.flapresponse.FlipboardBaseResponse

/**
 * The answer to a lengthenURL request: [result] is the full URL behind the short one.
 */
class LengthenURLResponse : FlipboardBaseResponse() {
    var result: String? = null
}
