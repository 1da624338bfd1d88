// Stand-in for Amazon Publisher Services (TAM / DTB SDK) DTBAdResponse: the winning bid's targeting keys.
package com.amazon.device.ads

class DTBAdResponse(
    /** The key-values to add to the Ad Manager request for the bid. */
    val defaultDisplayAdsRequestCustomParams: Map<String, Any>,
)
