package flipboard.service

import flipboard.model.BrandSafetyKeys
import flipboard.model.FeedItem
import flipboard.model.FlintObject
import io.reactivex.Observable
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
        val request = Request.Builder().url(url).get().build()
        FlipboardManager.instance.networkManager.httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("Brand safety keys request failed with HTTP ${response.code}")
            }
            val body = response.body?.string()
            CoreActionConfig.parseString(body, BrandSafetyKeys::class.java)
                ?: throw IOException("Brand safety keys response could not be read")
        }
    }

    /**
     * Fetches the items of the promoted collection [collectionId] that a custom-format ad of line
     * item [lineItemId] advertises, filtered by [filter] and [lang], at most [limit] of them when
     * given. Promoted collections come from the ad server, which is not reachable from this app,
     * so the fetch always ends with "no fill".
     */
    @JvmStatic
    @JvmOverloads
    fun fetchPromotedCollection(
        collectionId: String,
        lineItemId: String?,
        filter: String?,
        lang: String?,
        limit: Int? = null,
    ): Observable<List<FeedItem>> =
        Observable.error(IOException("No fill: promoted collection $collectionId is not available"))

    /**
     * Asks the ad server for the ads of section [sectionId] at [placement] ("preroll" for video
     * prerolls): the paging and visibility details of the feed, whether the request comes from
     * the briefing and the targeting [adRequestParams] built for it. The app's ad server is not
     * reachable from this app, so the query always ends with "no fill".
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
    ): Observable<FlintObject> =
        Observable.error(IOException("No fill: no ad for $placement in section $sectionId"))
}
