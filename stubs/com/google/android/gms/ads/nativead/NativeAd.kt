// Stand-in for Google Mobile Ads' native ad (com.google.android.gms.ads.nativead), an ad service that is not rebuilt here.
package com.google.android.gms.ads.nativead

/**
 * A native ad delivered by the ad SDK. This build never receives one (every request answers
 * "no fill"), so instances only exist where the app makes them itself.
 */
abstract class NativeAd {
    /** Frees the ad's resources. */
    abstract fun destroy()

    abstract val headline: String?
    abstract val body: String?
    abstract val advertiser: String?
    abstract val callToAction: String?
    abstract val images: List<Image>
    abstract val mediaContent: com.google.android.gms.ads.MediaContent?
    abstract val responseInfo: com.google.android.gms.ads.ResponseInfo?
    /** The advertiser's icon (logo); null when the ad has none. */
    abstract val icon: Image?

    /** An image asset of an ad: its drawable (when loaded) and where it comes from. */
    abstract class Image {
        abstract val drawable: android.graphics.drawable.Drawable?
        abstract val uri: android.net.Uri?
        abstract val scale: Double
    }

    /** Receives a native ad loaded through an AdLoader. */
    fun interface OnNativeAdLoadedListener {
        fun onNativeAdLoaded(ad: NativeAd)
    }
}
