// Stand-in for Amazon Publisher Services (TAM / DTB SDK) DTBAdRequest: the bid service can't be reached
// here, so every request answers "no fill" through the callback, after keeping its sizes and targets.
package com.amazon.device.ads

import android.os.Handler
import android.os.Looper

class DTBAdRequest {
    private val sizes = ArrayList<DTBAdSize>()
    private val customTargets = LinkedHashMap<String, String>()

    fun setSizes(vararg adSizes: DTBAdSize) {
        sizes.clear()
        sizes.addAll(adSizes)
    }

    fun putCustomTarget(key: String, value: String) {
        customTargets[key] = value
    }

    /** Answers on the main thread, as the SDK does: no bid for any slot. */
    fun loadAd(callback: DTBAdCallback) {
        val error = if (sizes.isEmpty()) {
            AdError(AdError.ErrorCode.REQUEST_ERROR, "No ad sizes set")
        } else {
            AdError(AdError.ErrorCode.NO_FILL, "No fill for slot " + sizes.joinToString { it.slotUUID })
        }
        Handler(Looper.getMainLooper()).post { callback.onFailure(error) }
    }
}
