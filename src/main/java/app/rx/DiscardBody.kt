/*
 * Maps each answer to a new FlipboardBaseResponse that copies only the five status fields, so
 * nothing downstream holds on to the answer's payload.
 */
package app.rx

import flipboard.model.flapresponse.FlipboardBaseResponse
import io.reactivex.Observable

/**
 * Keeps only the outcome of each answer (success, error code and messages) and drops its payload.
 */
fun <T : FlipboardBaseResponse> Observable<T>.discardBody(): Observable<FlipboardBaseResponse> =
    map { response ->
        FlipboardBaseResponse().apply {
            success = response.success
            errorcode = response.errorcode
            errormessage = response.errormessage
            displaymessage = response.displaymessage
            time = response.time
        }
    }
