// Stand-in for the IMA SDK's AdEvent (Google Interactive Media Ads, an ad service that is not rebuilt here).
package com.google.ads.interactivemedia.v3.api

/** Something that happened to a playing video ad. No ad ever plays here, so none is ever sent. */
interface AdEvent {
    val type: AdEventType
    val adData: Map<String, String>?

    enum class AdEventType {
        LOADED, STARTED, FIRST_QUARTILE, MIDPOINT, THIRD_QUARTILE, COMPLETED, AD_PROGRESS,
        PAUSED, RESUMED, SKIPPED, CLICKED, TAPPED, CONTENT_PAUSE_REQUESTED, CONTENT_RESUME_REQUESTED,
        ALL_ADS_COMPLETED, AD_BREAK_READY, LOG,
    }

    fun interface AdEventListener {
        fun onAdEvent(event: AdEvent)
    }
}
