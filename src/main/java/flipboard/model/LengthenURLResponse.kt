/*
 * A server reply model that carries one expanded URL in result; its string form is the whole
 * object serialized with json.JsonSerializer.
 */
package flipboard.model

import flipboard.model.flapresponse.FlipboardBaseResponse

/**
 * The answer to a lengthenURL request: [result] is the full URL behind the short one.
 */
class LengthenURLResponse : FlipboardBaseResponse() {
    var result: String? = null

    /** The response as JSON, the form it is kept in (the Play Store referral) and read back from. */
    override fun toString(): String = json.JsonSerializer.toJson(this)
}
