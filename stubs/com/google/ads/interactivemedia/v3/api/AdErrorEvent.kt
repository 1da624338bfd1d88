// Stand-in for the IMA SDK's AdErrorEvent (Google Interactive Media Ads, an ad service that is not rebuilt here).
package com.google.ads.interactivemedia.v3.api

/** An ad request or playback that failed, with the reason. */
class AdErrorEvent(val error: Exception) {
    fun interface AdErrorListener {
        fun onAdError(event: AdErrorEvent)
    }
}
