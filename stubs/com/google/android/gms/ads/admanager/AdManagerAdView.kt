// Stand-in for Google Ad Manager's banner view (com.google.android.gms.ads.admanager), an ad service that is not rebuilt here.
package com.google.android.gms.ads.admanager

import android.content.Context
import android.widget.FrameLayout
import com.google.android.gms.ads.AdSize

/**
 * An Ad Manager banner slot. No ad is ever loaded into it, so it stays empty; it keeps the sizes
 * it is given and its paused / destroyed state.
 */
class AdManagerAdView(context: Context) : FrameLayout(context) {
    private var sizes: List<AdSize> = emptyList()

    /** The first of the sizes set, or null when none is set. */
    val adSize: AdSize?
        get() = sizes.firstOrNull()

    var isPaused: Boolean = false
        private set

    var isDestroyed: Boolean = false
        private set

    /** The Ad Manager unit the slot is filled from. */
    var adUnitId: String? = null

    /** Told what happens to the slot's ad requests. */
    var adListener: com.google.android.gms.ads.AdListener? = null

    /** About the response that filled the slot; null, as no ad is ever loaded. */
    val responseInfo: com.google.android.gms.ads.ResponseInfo?
        get() = null

    /** Requests an ad for the slot. The ad service is not reachable: the listener is told "no fill". */
    fun loadAd(adRequest: AdManagerAdRequest) {
        // No check is made that an ad unit id and sizes are set first, whereas the real view
        // throws IllegalStateException when they are missing.
        android.os.Handler(android.os.Looper.getMainLooper()).post {
            adListener?.onAdFailedToLoad(com.google.android.gms.ads.LoadAdError.noFill())
        }
    }

    fun setAdSizes(vararg adSizes: AdSize) {
        sizes = adSizes.toList()
        requestLayout()
    }

    fun pause() {
        isPaused = true
    }

    fun resume() {
        isPaused = false
    }

    fun destroy() {
        isDestroyed = true
        removeAllViews()
    }
}
