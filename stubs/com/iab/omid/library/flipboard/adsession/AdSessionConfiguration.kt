// Stand-in for the IAB Open Measurement SDK (com.iab.omid.library.flipboard), an ad-measurement service that is not rebuilt here.
package com.iab.omid.library.flipboard.adsession

class AdSessionConfiguration private constructor(
    val creativeType: CreativeType,
    val impressionType: ImpressionType,
    val impressionOwner: Owner,
    val mediaEventsOwner: Owner,
    val isolateVerificationScripts: Boolean
) {
    companion object {
        @JvmStatic
        fun createAdSessionConfiguration(
            creativeType: CreativeType,
            impressionType: ImpressionType,
            impressionOwner: Owner,
            mediaEventsOwner: Owner?,
            isolateVerificationScripts: Boolean
        ): AdSessionConfiguration {
            // Only NONE is refused in this stub; the OM SDK also refuses a NATIVE impression owner
            // for definedByJavaScript types.
            require(impressionOwner != Owner.NONE) { "Impression owner is none" }
            return AdSessionConfiguration(
                creativeType, impressionType, impressionOwner, mediaEventsOwner ?: Owner.NONE,
                isolateVerificationScripts
            )
        }
    }
}
