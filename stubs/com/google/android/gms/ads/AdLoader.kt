// Stand-in for Google Mobile Ads' AdLoader (com.google.android.gms.ads), an ad service that is not rebuilt here.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.formats.AdManagerAdViewOptions
import com.google.android.gms.ads.formats.OnAdManagerAdViewLoadedListener
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeCustomFormatAd

/**
 * Loads ads of the formats registered on its [Builder] from one ad unit. The ad service is not
 * reachable here, so every load answers "no fill" through the ad listener, on the main thread.
 */
class AdLoader private constructor(
    val adUnitId: String,
    private val adListener: AdListener?,
    val customFormatIds: Set<String>,
    val acceptsNativeAds: Boolean,
    val bannerSizes: List<AdSize>,
) {
    var isLoading: Boolean = false
        private set

    fun loadAd(adRequest: AdRequest) {
        isLoading = true
        Handler(Looper.getMainLooper()).post {
            isLoading = false
            adListener?.onAdFailedToLoad(LoadAdError.noFill())
        }
    }

    class Builder(private val context: Context, private val adUnitId: String) {
        private var adListener: AdListener? = null
        private val customFormatIds = LinkedHashSet<String>()
        private var nativeAds = false
        private val bannerSizes = ArrayList<AdSize>()
        private var nativeAdOptions: NativeAdOptions? = null
        private var adManagerAdViewOptions: AdManagerAdViewOptions? = null

        /**
         * Only the format id is kept and both listeners are dropped, whereas the real builder
         * calls the loaded listener with each matching ad.
         */
        fun forCustomFormatAd(
            customFormatId: String,
            loadedListener: NativeCustomFormatAd.OnCustomFormatAdLoadedListener,
            clickListener: NativeCustomFormatAd.OnCustomClickListener?,
        ): Builder = apply { customFormatIds.add(customFormatId) }

        fun forNativeAd(loadedListener: NativeAd.OnNativeAdLoadedListener): Builder = apply { nativeAds = true }

        fun forAdManagerAdView(listener: OnAdManagerAdViewLoadedListener, vararg adSizes: AdSize): Builder = apply {
            bannerSizes.addAll(adSizes)
        }

        fun withAdListener(listener: AdListener): Builder = apply { adListener = listener }

        fun withNativeAdOptions(options: NativeAdOptions): Builder = apply { nativeAdOptions = options }

        fun withAdManagerAdViewOptions(options: AdManagerAdViewOptions): Builder = apply { adManagerAdViewOptions = options }

        /**
         * Unlike the real builder, the native and banner options set above never reach the loader.
         */
        fun build(): AdLoader = AdLoader(adUnitId, adListener, customFormatIds.toSet(), nativeAds, bannerSizes.toList())
    }
}
