// Stand-in for Google Play services' advertising-id client (com.google.android.gms.ads.identifier), an ad service that is not rebuilt here.
package com.google.android.gms.ads.identifier

import android.content.Context
import java.io.IOException

/**
 * Play services is never present here, so asking for the advertising id fails the way the real
 * client does on a device without it: with an exception, and no id.
 */
class AdvertisingIdClient private constructor() {

    /** The advertising id and the user's limit-ad-tracking choice. */
    class Info(val id: String?, val isLimitAdTrackingEnabled: Boolean)

    companion object {
        @JvmStatic
        @Throws(IOException::class)
        fun getAdvertisingIdInfo(context: Context): Info {
            // This stub always throws IOException, while the real client reports missing Play
            // services with GooglePlayServicesNotAvailableException.
            throw IOException("Google Play services is not available")
        }
    }
}
