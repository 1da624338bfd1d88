package flipboard.model

/**
 * The part of a video ad's VAST document the app reads: the [ad] and the URLs to request when
 * it is shown.
 */
class Vast(
    var ad: Vast.Ad? = null,
) {
    /** One ad of the document; [impression] holds its impression tracking URLs. */
    class Ad(
        var impression: List<String>? = null,
    )
}
