package flipboard.model

/**
 * What a user's ad report tells of the ad as it was shown: its texts and image, who placed it
 * through which SDK, its values and ids, and the ad unit ([docId]) it was served for.
 */
data class AdReportingBody(
    val title: String?,
    val description: String?,
    val advertiser: String?,
    val sdk: String?,
    val image: String?,
    val clickValue: String?,
    val impressionValue: String?,
    val flintAdId: String?,
    val flintOrderId: String?,
    val docId: String?,
) {
    /**
     * The report in the shape the server takes it: the ad's fields under "ad".
     */
    val wrapper: AdReportingBodyFlapWrapper
        get() = AdReportingBodyFlapWrapper(
            ad = mapOf(
                "title" to title,
                "description" to description,
                "advertiser" to advertiser,
                "sdk" to sdk,
                "image" to image,
                "click_value" to clickValue,
                "impression_value" to impressionValue,
                "flint_ad_id" to flintAdId,
                "flint_order_id" to flintOrderId,
                "doc_id" to docId,
            )
        )
}
