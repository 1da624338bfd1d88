/*
 * Turns an Amazon TAM bid result into exactly one emission on an RxJava emitter and then completes
 * it. On success it forwards the response's default display-ad custom parameters; on failure it
 * forwards an empty map. Both paths log only when the ad log is enabled.
 */
package app.ads2

import android.util.Log
import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdResponse
import flipboard.service.AdService
import io.reactivex.ObservableEmitter

class AmazonBidCallback internal constructor(private val emitter: ObservableEmitter<Map<String, Any>>) : DTBAdCallback {
    override fun onFailure(adError: AdError) {
        val log = AdService.log
        if (log.isEnabled) Log.d(
                if (log == Logger.MAIN) Logger.tag else "${Logger.tag}: ${log.name}",
                "Amazon TAM request failed, error: ${adError.message}")
        // An empty map instead of an error lets downstream code go on with no bid parameters.
        emitter.onNext(emptyMap())
        emitter.onComplete()
    }

    override fun onSuccess(adResponse: DTBAdResponse) {
        val adCustomParameters: Map<String, Any> = adResponse.defaultDisplayAdsRequestCustomParams
        val log = AdService.log
        if (log.isEnabled) Log.d(
                if (log == Logger.MAIN) Logger.tag else "${Logger.tag}: ${log.name}",
                "Amazon TAM request loaded, custom parameters: ${adCustomParameters.entries.joinToString { "${it.key}=${it.value}" }}")
        emitter.onNext(adCustomParameters)
        emitter.onComplete()
    }
}
