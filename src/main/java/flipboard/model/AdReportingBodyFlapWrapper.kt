package flipboard.model

/**
 * The body of an ad report: the ad as it was shown ([ad]) and what the reporting user picked
 * ([reason], [comment]). Sent as JSON.
 */
class AdReportingBodyFlapWrapper(
    var ad: Map<String, Any?>? = null,
    var reason: String? = null,
    var comment: String? = null,
)
