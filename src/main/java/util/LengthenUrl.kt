package util

import flipboard.model.LengthenURLResponse
import io.reactivex.Observable

/**
 * The first lengthened link of [responses] that carries a target URL (a referral answer without
 * one is left out), then the stream ends.
 */
fun lengthenUrl(responses: Observable<LengthenURLResponse>): Observable<LengthenURLResponse> =
    responses.filter { !it.result.isNullOrBlank() }.take(1)
