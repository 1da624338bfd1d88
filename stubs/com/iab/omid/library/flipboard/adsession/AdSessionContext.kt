// Stand-in for the IAB Open Measurement SDK (com.iab.omid.library.flipboard), an ad-measurement service that is not rebuilt here.
package com.iab.omid.library.flipboard.adsession

import android.webkit.WebView

class AdSessionContext private constructor(
    val partner: Partner,
    val webView: WebView?,
    val omidJsScriptContent: String?,
    val verificationScriptResources: List<VerificationScriptResource>,
    val contentUrl: String?,
    val customReferenceData: String?
) {
    companion object {
        /**
         * No length checks in this stub, unlike the OM SDK, which rejects contentUrl or
         * customReferenceData over 256 characters.
         */
        @JvmStatic
        fun createHtmlAdSessionContext(
            partner: Partner,
            webView: WebView,
            contentUrl: String?,
            customReferenceData: String?
        ) = AdSessionContext(partner, webView, null, emptyList(), contentUrl, customReferenceData)

        @JvmStatic
        fun createNativeAdSessionContext(
            partner: Partner,
            omidJsScriptContent: String,
            verificationScriptResources: List<VerificationScriptResource>,
            contentUrl: String?,
            customReferenceData: String?
        ) = AdSessionContext(
            partner, null, omidJsScriptContent, verificationScriptResources.toList(), contentUrl,
            customReferenceData
        )
    }
}
