/*
 * Records one HTTP request's outcome as an immutable value, with a static check that classes a URL
 * as an ad-server call by its path.
 */
package flipboard.model

/**
 * One HTTP request the app made: when, how and to where, and how the server answered ([code] is
 * 0 when no answer came, with the failure in [error]).
 */
data class RequestLogEntry(
    val timeMillis: Long,
    val method: String,
    val url: String,
    val code: Int,
    val durationMillis: Long,
    val error: String? = null
) {
    companion object {
        /** Whether [url] asks the ad server (ad queries, impressions and ad events). */
        @JvmStatic
        fun isAdApiRequest(url: String?): Boolean {
            if (url == null) return false
            val path = url.substringAfter("://").substringAfter('/').substringBefore('?')
            // An ads segment counts anywhere or at the start, so "api/ads/x" and "ads/x" both
            // match but "v1/adsx" does not.
            return path.startsWith("v1/ads/") || path.contains("/ads/") || path.startsWith("ads/")
        }
    }
}
