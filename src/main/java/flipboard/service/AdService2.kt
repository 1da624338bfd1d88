/*
 * Runs the ad server's query requests. Each public method wraps its work in
 * Observable.fromCallable, so nothing is sent until subscription, and the request then runs
 * synchronously on whatever scheduler the subscriber uses. adServerUrl turns a path and a
 * parameter map into a URL on the configured base URL and drops null values. get executes that URL
 * through the app's shared OkHttp client and parses the JSON body into the requested type. Every
 * failure is thrown as an IOException, which fromCallable delivers to the subscriber as onError.
 */
package flipboard.service

import flipboard.model.BrandSafetyKeys
import flipboard.model.FeedItem
import flipboard.model.FeedItemStream
import flipboard.model.FlintObject
import io.reactivex.Observable
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import ui.CoreActionConfig
import java.io.IOException

/**
 * Requests to the ad server that go beyond reporting ad events (see [AdService]).
 */
object AdService2 {
    /**
     * Fetches the brand safety keys of an ad from [url]: the words and domains the ad must not be
     * shown next to. The request runs when the observable is subscribed to; an HTTP error or a
     * body that is not valid keys ends the observable with an [IOException].
     */
    @JvmStatic
    fun fetchBrandSafetyKeys(url: String): Observable<BrandSafetyKeys> = Observable.fromCallable {
        get(url.toHttpUrl(), BrandSafetyKeys::class.java, "Brand safety keys")
    }

    /**
     * Requests [url] and reads its answer as a [type]; an HTTP error or a body that is not valid
     * JSON for it throws an [IOException] telling what [what] was asked for.
     */
    private fun <T> get(url: HttpUrl, type: Class<T>, what: String): T {
        // A plain GET: no headers or body are added here.
        val request = Request.Builder().url(url).get().build()
        // execute() blocks the calling thread, which is why every caller wraps this in
        // fromCallable; use closes the response on every path, including the throws below.
        FlipboardManager.instance.networkManager.httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                // Any status outside 200–299 ends here; a 404 on brand safety keys gives "Brand
                // safety keys request failed with HTTP 404".
                throw IOException("$what request failed with HTTP ${response.code}")
            }
            // string() reads the whole body into memory; an absent body leaves null for
            // parseString.
            val body = response.body?.string()
            // A null result from parseString, whether from a missing body or from JSON that
            // doesn't fit the type, becomes the IOException below.
            return CoreActionConfig.parseString(body, type)
                ?: throw IOException("$what response could not be read")
        }
    }

    /** The URL of [path] on the ad server the app's settings name ([BaseUrlSettings]), with the non-null [params]. */
    private fun adServerUrl(path: String, params: Map<String, Any?>): HttpUrl =
        BaseUrlSettings.getBaseUrl().toHttpUrl().newBuilder().addPathSegments(path).apply {
            // Nulls are skipped rather than sent as "null", and other values go through toString,
            // so a limit of 20 becomes "20" and a Boolean becomes "true" or "false".
            params.forEach { (name, value) -> if (value != null) addQueryParameter(name, value.toString()) }
        }.build()

    /**
     * Fetches the items of the promoted collection [collectionId] that a custom-format ad of line
     * item [lineItemId] advertises, filtered by [filter] and [lang], at most [limit] of them when
     * given, from the ad server. A collection without items ends with "no fill".
     */
    @JvmStatic
    @JvmOverloads
    fun fetchPromotedCollection(
        collectionId: String,
        lineItemId: String?,
        filter: String?,
        lang: String?,
        limit: Int? = null,
    ): Observable<List<FeedItem>> = Observable.fromCallable {
        // With lang "en" and only the collection id otherwise set, the query carries just
        // collection_id and lang. A null stream and an empty list both end in the no-fill
        // IOException, so subscribers get an error rather than an empty list.
        val url = adServerUrl("v1/ads/collection", mapOf("collection_id" to collectionId, "line_item_id" to lineItemId,
            "filter" to filter, "lang" to lang, "limit" to limit))
        get(url, FeedItemStream::class.java, "Promoted collection").stream?.takeIf { it.isNotEmpty() }
            ?: throw IOException("No fill: promoted collection $collectionId is empty")
    }

    /**
     * Asks the ad server for the ads of section [sectionId] at [placement] ("preroll" for video
     * prerolls): the paging and visibility details of the feed, whether the request comes from
     * the briefing and the targeting [adRequestParams] built for it. When the server has no ad
     * to place (no fill), the answer holds no ads.
     */
    @JvmStatic
    fun fetchSectionAd(
        sectionId: String,
        pageKey: String?,
        lastAdId: String?,
        pageIndex: Int,
        impressionIds: List<String>?,
        visibleItemIds: List<String>?,
        adPosition: Int?,
        sessionId: String?,
        partnerId: String?,
        userAgent: String?,
        fromBriefing: Boolean,
        isFirstAdSlot: Boolean,
        adRequestParams: Map<String, Any>,
        isScrolling: Boolean,
        placement: String,
    ): Observable<FlintObject> = Observable.fromCallable {
        // The fixed parameters come first and adRequestParams is added with +, so a targeting key
        // with the same name, such as "placement", replaces the fixed value. Id lists are joined
        // with commas, so ["a","b"] becomes "a,b". A null list leaves the parameter out, while an
        // empty list sends it with an empty value.
        val url = adServerUrl("v1/ads/query", mapOf("section_id" to sectionId, "page_key" to pageKey, "last_ad_id" to lastAdId,
            "page_index" to pageIndex, "impression_ids" to impressionIds?.joinToString(","),
            "visible_item_ids" to visibleItemIds?.joinToString(","), "ad_position" to adPosition, "session_id" to sessionId,
            "partner_id" to partnerId, "user_agent" to userAgent, "from_briefing" to fromBriefing, "first_ad_slot" to isFirstAdSlot,
            "is_scrolling" to isScrolling, "placement" to placement) + adRequestParams)
        get(url, FlintObject::class.java, "Ad query")
    }
}
