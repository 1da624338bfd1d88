/*
 * A generic base response holding one typed result; code stays 0 when the answer omits it.
 */
package flipboard.model

import flipboard.model.flapresponse.FlipboardBaseResponse

/**
 * A Flap answer whose payload is the single value [result].
 */
class FlapObjectResult<T> : FlipboardBaseResponse() {
    var result: T? = null
    /** The HTTP-like status of the operation; 200 when it was carried out. */
    var code: Int = 0
}
