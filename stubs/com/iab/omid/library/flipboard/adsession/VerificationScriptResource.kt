// Stand-in for the IAB Open Measurement SDK (com.iab.omid.library.flipboard), an ad-measurement service that is not rebuilt here.
package com.iab.omid.library.flipboard.adsession

import java.net.URL

class VerificationScriptResource private constructor(
    val vendorKey: String?,
    val resourceUrl: URL,
    val verificationParameters: String?
) {
    companion object {
        @JvmStatic
        fun createVerificationScriptResourceWithoutParameters(resourceUrl: URL) =
            VerificationScriptResource(null, resourceUrl, null)

        @JvmStatic
        fun createVerificationScriptResourceWithParameters(
            vendorKey: String?,
            resourceUrl: URL,
            verificationParameters: String?
        ): VerificationScriptResource {
            require(!vendorKey.isNullOrBlank()) { "VendorKey is null or empty" }
            require(!verificationParameters.isNullOrBlank()) { "VerificationParameters is null or empty" }
            return VerificationScriptResource(vendorKey, resourceUrl, verificationParameters)
        }
    }
}
