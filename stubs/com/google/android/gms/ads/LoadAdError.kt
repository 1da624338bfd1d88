// Stand-in for Google Mobile Ads' LoadAdError (com.google.android.gms.ads), an ad service that is not rebuilt here.
package com.google.android.gms.ads

/** Why an ad request failed: an error [code] (see [AdRequest]'s ERROR_CODE_ constants) and a message. */
class LoadAdError(val code: Int, val message: String, val domain: String = "com.google.android.gms.ads") {
    override fun toString(): String = "LoadAdError(code=$code, message=$message, domain=$domain)"

    companion object {
        /** The error every request of this build ends with: the ad server had no ad to give. */
        @JvmStatic
        fun noFill(): LoadAdError = LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill")
    }
}
