// Stand-in for Google Mobile Ads' AdRequest (com.google.android.gms.ads), an ad service that is not rebuilt here.
package com.google.android.gms.ads

/** What an ad request sends: custom targeting and the URLs of the content around the ad slot. */
open class AdRequest protected constructor(
    val customTargeting: Map<String, List<String>>,
    val neighboringContentUrls: List<String>,
) {
    companion object {
        const val ERROR_CODE_INTERNAL_ERROR = 0
        const val ERROR_CODE_INVALID_REQUEST = 1
        const val ERROR_CODE_NETWORK_ERROR = 2
        const val ERROR_CODE_NO_FILL = 3
    }
}
