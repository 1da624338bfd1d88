// Stand-in for the IMA SDK's ImaSdkFactory (Google Interactive Media Ads, an ad service that is not rebuilt here).
package com.google.ads.interactivemedia.v3.api

/** Makes the objects of the IMA SDK. */
class ImaSdkFactory private constructor() {
    fun createImaSdkSettings(): ImaSdkSettings = ImaSdkSettings()

    companion object {
        private val instance = ImaSdkFactory()

        @JvmStatic
        fun getInstance(): ImaSdkFactory = instance
    }
}
