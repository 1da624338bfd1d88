// Stand-in for the IMA SDK's ImaSdkSettings (Google Interactive Media Ads, an ad service that is not rebuilt here).
package com.google.ads.interactivemedia.v3.api

/** Settings of the IMA SDK: the language of the ad UI and whether debug mode is on. */
class ImaSdkSettings internal constructor() {
    private var uiLanguage: String = "en"

    /** The language of the ad UI, as an ISO 639 code. */
    val language: String
        get() = uiLanguage

    var isDebugMode: Boolean = false

    fun setLanguage(language: String) {
        uiLanguage = language
    }
}
