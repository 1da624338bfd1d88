package app.ads2

import android.util.Log
import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdResponse
import flipboard.service.AdService
import zj.n_2

/**
 * Turns one Amazon TAM bid result into a single map emission followed by completion.
 */
class AmazonBidCallback internal constructor(private val emitter: n_2<Map<String, Any>>) : DTBAdCallback {
    override fun onFailure(adError: AdError) {
        val log = AdService.log
        if (log.isEnabled()) Log.d(
                if (log == Logger.MAIN) Logger.appTag() else "${Logger.appTag()}: ${log.name}",
                "Amazon TAM request failed, error: ${adError.message}")
        // Failure still emits a map, an empty one, then completes, rather than signalling an
        // error.
        emitter.b(emptyMap())
        emitter.onComplete()
    }

    override fun onSuccess(adResponse: DTBAdResponse) {
        val adCustomParameters: Map<String, Any> = adResponse.defaultDisplayAdsRequestCustomParams
        val log = AdService.log
        if (log.isEnabled()) Log.d(
                if (log == Logger.MAIN) Logger.appTag() else "${Logger.appTag()}: ${log.name}",
                "Amazon TAM request loaded, custom parameters: ${adCustomParameters.entries.joinToString { "${it.key}=${it.value}" }}")
        emitter.b(adCustomParameters)
        emitter.onComplete()
    }
}
