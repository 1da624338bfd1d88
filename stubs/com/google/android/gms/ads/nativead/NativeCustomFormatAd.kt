// Stand-in for Google Ad Manager's custom-format native ad (com.google.android.gms.ads.nativead), an ad service that is not rebuilt here.
package com.google.android.gms.ads.nativead

/**
 * A custom-format native ad from Ad Manager. This build never receives one (every request
 * answers "no fill").
 */
interface NativeCustomFormatAd {
    /** Frees the ad's resources. */
    fun destroy()

    /** The id of the custom format the ad was made with. */
    val customFormatId: String

    /** The text asset named [assetName]; null when the ad has none. */
    fun getText(assetName: String): CharSequence?

    /** The image asset named [assetName]; null when the ad has none. */
    fun getImage(assetName: String): NativeAd.Image?

    /** Tells the ad that its asset [assetName] was clicked. */
    fun performClick(assetName: String)

    /** The names of the ad's assets (texts and images). */
    val availableAssetNames: List<String>?
    /** The Open Measurement session of a display ad; null when the ad is not measured. */
    val displayOpenMeasurement: DisplayOpenMeasurement?

    /** Measures the display of a custom-format ad in the view it is shown in. */
    interface DisplayOpenMeasurement {
        /** The view that shows the ad. */
        fun setView(view: android.view.View)
        /** Starts measuring; false when measurement could not start. */
        fun start(): Boolean
    }

    /** Tells the ad that it was shown. */
    fun recordImpression()

    /** Receives a custom-format ad loaded through an AdLoader. */
    fun interface OnCustomFormatAdLoadedListener {
        fun onCustomFormatAdLoaded(ad: NativeCustomFormatAd)
    }

    /** Told when an asset of a custom-format ad is clicked. */
    fun interface OnCustomClickListener {
        fun onCustomClick(ad: NativeCustomFormatAd, assetName: String)
    }
}
