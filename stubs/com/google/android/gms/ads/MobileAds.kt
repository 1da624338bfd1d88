// Stand-in for Google Mobile Ads' MobileAds entry point (the ad SDK is not available here).
package com.google.android.gms.ads

import android.content.Context
import android.widget.Toast

/**
 * The ad SDK's global entry point. Initialising only records that it was asked for; the debug
 * menu answers that ads are not available, since no ad service can be reached.
 */
object MobileAds {
    @Volatile
    private var initialized = false

    /** Whether [initialize] was called. */
    @JvmStatic
    fun isInitialized(): Boolean = initialized

    @JvmStatic
    fun initialize(context: Context) {
        initialized = true
    }

    /** Tells the user that the debug menu of the ad unit [adUnitId] is not available. */
    @JvmStatic
    fun openDebugMenu(context: Context, adUnitId: String) {
        Toast.makeText(context, "Ad debug menu not available for $adUnitId", Toast.LENGTH_SHORT).show()
    }
}
