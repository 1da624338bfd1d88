/*
 * Sends ad tracking requests in the background and keeps ad state shared across views. Nearly
 * every reporting method ends in one of two senders. reportAdEvent appends the timestamp by string
 * concatenation and is used when an Ad is known. requestTrackingUrl parses the URL with OkHttp and
 * adds encoded query parameters. Both run the call on the io scheduler with at most one retry and
 * only log failures. trackAdEvent reports an impression once per Ad and publishes it on adShown,
 * which adEventBus and adObservable expose; the many thin wrappers map each view's event enum onto
 * EventType by constant name.
 */
package flipboard.service

import flipboard.gui.section.item.ChildViewHolder
import flipboard.model.Ad
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Loads and tracks the ads placed in feeds.
 */
object AdService {
    /** The log channel of ad requests and tracking. */
    @JvmStatic
    val log: app.ads2.Logger = app.ads2.Logger.getOrCreate("ads")

    /** Ads whose shown content changed (another image picked for them), for the views counting updates. */
    @JvmField
    val adUpdates: app.events.MessageBus<Ad> = app.events.MessageBus()

    /**
     * One loaded ad and, once it has been built, the view that shows it.
     */
    class AdHolder(@JvmField val ad: Ad) {
        /**
         * A holder for [ad] (which must be given) showing [asset], the image picked for the view.
         */
        constructor(ad: Ad?, asset: Ad.Asset?) : this(requireNotNull(ad) { "an ad holder needs an ad" }) {
            // A null ad makes requireNotNull throw IllegalArgumentException before the holder
            // exists. The asset may still be null.
            this.asset = asset
        }

        /** The image of the ad being shown; null until one is picked (see [selectAsset]). */
        @JvmField
        var asset: Ad.Asset? = null

        /** Picks the image of the ad that suits a view of [width] x [height] pixels best. */
        fun selectAsset(width: Int, height: Int) {
            val previous = asset
            // When the ad has no asset for this size, the previous pick is kept.
            asset = ad.getBestAssetToDisplay(width, height, false) ?: asset
            // A different image of an ad that was already showing one is an update of the ad.
            if (previous != null && asset !== previous) {
                // Compared by identity, so the first pick (previous null) posts nothing, and
                // picking the same object again posts nothing.
                adUpdates.post(ad)
            }
        }

        /** The ad server's own ad that won the slot's header bidding, when GAM filled it with that bid. */
        var flintAd: Ad? = null

        /** Set when the ad's view is built, before the holder is delivered to the feed. */
        lateinit var adItem: ChildViewHolder

        /** The words and domains the ad must not be shown next to; null when the ad has none. */
        var brandSafetyKeys: flipboard.model.BrandSafetyKeys? = null

        /** The ad this holder carries. */
        val data: Ad
            get() = ad

        /** The view built for the ad; null while it is not built yet. */
        val view: android.view.View?
            get() = if (this::adItem.isInitialized) adItem.view else null
    }

    /**
     * Tells the ad server that an event of [ad] happened by requesting the event's tracking [url]
     * in the background. [appendTimestamp] adds the current time as a "ts" parameter so caches
     * don't swallow repeated events; with [retry] a failed request is tried once more.
     */
    @JvmStatic
    fun reportAdEvent(url: String, ad: Ad, appendTimestamp: Boolean, retry: Boolean) {
        val target = if (appendTimestamp) {
            // A url without '?' gets ?ts=<millis>, and one that already has a query gets
            // &ts=<millis>.
            url + (if (url.contains('?')) "&" else "?") + "ts=" + System.currentTimeMillis()
        } else {
            url
        }
        val request = try {
            // OkHttp's url(String) throws IllegalArgumentException for a url it cannot parse. That
            // case is logged as non-fatal and nothing is sent.
            okhttp3.Request.Builder().url(target).get().build()
        } catch (e: IllegalArgumentException) {
            util.logNonFatal(e, "bad ad tracking url for ad on page ${ad.page}")
            return
        }
        // The app's shared OkHttp client from the flap client sends the request.
        val client = FlipboardManager.instance.flapClient.httpClient
        // The call runs on the io scheduler, and the response is closed at once because only the
        // request matters. retry(1) resubscribes once, so a failure makes at most two attempts,
        // and a final error is only logged.
        io.reactivex.Completable.fromAction { client.newCall(request).execute().close() }
            .let { if (retry) it.retry(1) else it }
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .subscribe({}, { util.Logger.main.warn("ad event not reported: %s", it) })
    }

    /** What an impression report is for. */
    enum class ReportType {
        /** The ad was shown. */
        IMPRESSION,
    }

    /**
     * Requests the tracking [url] in the background; [appendTimestamp] adds the time as a "ts"
     * parameter, [retry] tries a failed request once more.
     */
    private fun requestTrackingUrl(url: String, appendTimestamp: Boolean, retry: Boolean, params: Map<String, String> = emptyMap()) {
        // toHttpUrlOrNull returns null instead of throwing, so a bad url is logged and dropped.
        val parsed = url.toHttpUrlOrNull()
        if (parsed == null) {
            util.Logger.main.warn("bad ad tracking url: %s", url)
            return
        }
        val target = parsed.newBuilder().apply {
            // addQueryParameter encodes names and values, unlike reportAdEvent's concatenation.
            // The params come first, then ts.
            params.forEach { (name, value) -> addQueryParameter(name, value) }
            if (appendTimestamp) addQueryParameter("ts", System.currentTimeMillis().toString())
        }.build()
        val request = okhttp3.Request.Builder().url(target).get().build()
        val client = FlipboardManager.instance.flapClient.httpClient
        // Sends in the background the same way as reportAdEvent: io scheduler, response closed
        // unread, one extra attempt with retry, failures only logged.
        io.reactivex.Completable.fromAction { client.newCall(request).execute().close() }
            .let { if (retry) it.retry(1) else it }
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .subscribe({}, { util.Logger.main.warn("ad event not reported: %s", it) })
    }

    /**
     * Reports that an ad was viewed for [viewedMillis]: requests its viewed tracking [url] with
     * the time as a "duration" parameter, plus any [params]. [ad] is the ad, when known.
     */
    @JvmStatic
    fun reportViewed(url: String, viewedMillis: Long, ad: Ad?, params: Map<String, String>?, appendTimestamp: Boolean) {
        val all = LinkedHashMap<String, String>()
        // duration goes in first. A params entry named duration replaces it because putAll
        // overwrites, and page is set last from the ad.
        all["duration"] = viewedMillis.toString()
        params?.let { all.putAll(it) }
        if (ad != null) {
            all["page"] = ad.page.toString()
        }
        requestTrackingUrl(url, appendTimestamp, true, all)
    }

    /**
     * Reports that an ad was opened (its landing page shown after a tap): requests its click URL
     * [clickValue] and each of [clickTrackingUrls], with the time appended. [fromBriefing] tells
     * whether the ad was shown in the daily briefing.
     */
    @JvmStatic
    fun trackAdOpen(clickValue: String?, clickTrackingUrls: List<String>?, flintAd: Ad?, fromBriefing: Boolean) {
        // The click value, when present, is requested before the tracking URLs, each with a
        // timestamp and one retry.
        val urls = listOfNotNull(clickValue) + clickTrackingUrls.orEmpty()
        urls.forEach { requestTrackingUrl(it, true, true) }
        // fromBriefing only appears in this log line; the requests are the same either way.
        util.Logger.main.debug("ad opened (page %s, briefing %s)", flintAd?.page, fromBriefing)
    }

    /**
     * Reports a click on an ad: requests its click URL [clickValue] and each of
     * [clickTrackingUrls]. Ads from Google Ad Manager ([dfpNativeCustomTemplateAd]) count their
     * clicks through the Google SDK, which this build does not have; [assetName] names the
     * clicked asset for it.
     */
    @JvmStatic
    fun trackClick(
        clickValue: String?,
        clickTrackingUrls: List<String>?,
        flintAd: Ad?,
        dfpNativeCustomTemplateAd: Any?,
        assetName: String,
        appendTimestamp: Boolean,
    ) {
        val urls = listOfNotNull(clickValue) + clickTrackingUrls.orEmpty()
        // The URLs are requested whether or not the ad comes from Google Ad Manager. For such ads
        // only a debug line is added.
        urls.forEach { requestTrackingUrl(it, appendTimestamp, true) }
        if (dfpNativeCustomTemplateAd != null) {
            util.Logger.main.debug("click on %s of a Google Ad Manager ad (page %s) not reported", assetName, flintAd?.page)
        }
    }

    /**
     * Opens the ad's landing page [url] in the browser, sending [referrer] (when given) as the
     * Referer header. The click itself is reported by the caller.
     */
    @JvmStatic
    fun openBrowser(activity: android.app.Activity, referrer: String?, flintAd: Ad?, url: String) {
        val intent = android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url))
        if (referrer != null) {
            // Browser.EXTRA_HEADERS passes extra HTTP headers as a Bundle to browsers that honour
            // it.
            intent.putExtra(android.provider.Browser.EXTRA_HEADERS, android.os.Bundle().apply { putString("Referer", referrer) })
        }
        try {
            // When no app can view the url, ActivityNotFoundException is caught and logged, and
            // the tap does nothing.
            activity.startActivity(intent)
        } catch (e: android.content.ActivityNotFoundException) {
            util.Logger.main.warn("no browser for ad (page %s) url %s", flintAd?.page, url)
        }
    }

    /**
     * Reports an event of an ad (expand, collapse...) by requesting its tracking [url]; a null
     * url (the ad doesn't track the event) reports nothing.
     */
    @JvmStatic
    fun reportMetric(url: String?, flintAd: Ad?, appendTimestamp: Boolean, retry: Boolean) {
        if (url == null) {
            // track, trackMetric, trackAdAction, logDisplay and logUrls all end up here.
            return
        }
        // A known ad goes through reportAdEvent, which adds the timestamp by concatenation.
        // Without an ad, requestTrackingUrl parses the url and adds an encoded ts.
        if (flintAd != null) {
            reportAdEvent(url, flintAd, appendTimestamp, retry)
        } else {
            requestTrackingUrl(url, appendTimestamp, retry)
        }
    }

    /**
     * Requests the tracking URL [url] of an ad event (a like, a flip...), if there is one: through
     * the ad's own reporting when [flintAd] is given, else as a plain request.
     */
    @JvmStatic
    fun logUrls(url: String?, flintAd: Ad?, appendTimestamp: Boolean, retry: Boolean) {
        reportMetric(url, flintAd, appendTimestamp, retry)
    }

    /** Requests each of the tracking [urls] an ad server gave for an event. */
    @JvmStatic
    fun fireUrls(urls: List<String>) {
        // No timestamp is added, and each URL gets one retry.
        urls.forEach { requestTrackingUrl(it, false, true) }
    }

    /** Reports an action on an ad (a flip, a follow...) by requesting its [url], if any. */
    @JvmStatic
    fun track(url: String?, flintAd: Ad?, appendTimestamp: Boolean, retry: Boolean) =
        trackMetric(url, flintAd, appendTimestamp, retry)

    /** Reports a metric of an ad (pause, rewind...) by requesting its [url], if any. */
    @JvmStatic
    fun trackMetric(url: String?, flintAd: Ad?, appendTimestamp: Boolean, retry: Boolean) =
        reportMetric(url, flintAd, appendTimestamp, retry)

    /**
     * Reports that video playback reached a position by requesting its [url], if any, telling
     * the kind of device ("tablet" or "phone") it played on.
     */
    @JvmStatic
    fun trackPosition(url: String?, flintAd: Ad?, appendTimestamp: Boolean, retry: Boolean, isTablet: Boolean) {
        if (url == null) {
            return
        }
        if (flintAd != null) {
            reportAdEvent(url, flintAd, appendTimestamp, retry)
        } else {
            // Only this plain path adds the device parameter; with a known ad it is left out.
            requestTrackingUrl(url, appendTimestamp, retry, mapOf("device" to if (isTablet) "tablet" else "phone"))
        }
    }

    /** Same as [trackAdEvent]: reports event [type] of [flintAd] through [url] and [trackingUrls]. */
    @JvmStatic
    fun trackEvent(url: String?, type: EventType, trackingUrls: List<String>?, appendTimestamp: Boolean, flintAd: Ad, view: android.view.View?) =
        trackAdEvent(url, type, trackingUrls, appendTimestamp, flintAd, view)

    /** The ad events whose tracking URLs the views request. */
    enum class EventType { IMPRESSION, VIEWED, CLICK }

    /** The same events, as the banner views name them. */
    enum class AdEventType { IMPRESSION, VIEWED, CLICK }

    /** The same events, as the storyboard views name them. */
    enum class TrackingEvent { IMPRESSION, VIEWED, CLICK }

    /** [trackAdEvent] for the storyboard views. */
    @JvmStatic
    fun track(url: String?, type: TrackingEvent, trackingUrls: List<String>?, appendTimestamp: Boolean, flintAd: Ad, view: android.view.View?) =
        trackAdEvent(url, EventType.valueOf(type.name), trackingUrls, appendTimestamp, flintAd, view)

    /**
     * Reports event [type] of [flintAd]: requests its event URL [url] and each of
     * [trackingUrls]. An impression is reported once per ad: later calls for an ad whose
     * impression was logged do nothing. [view] is the ad's view (unused by the request itself).
     */
    @JvmStatic
    fun trackAdEvent(url: String?, type: EventType, trackingUrls: List<String>?, appendTimestamp: Boolean, flintAd: Ad, view: android.view.View?) {
        // Only IMPRESSION is deduplicated. VIEWED and CLICK are reported on every call.
        if (type == EventType.IMPRESSION) {
            if (flintAd.impressionLogged) return
            // The ad is marked before the requests are made, so a failed request is not repeated
            // by a later call. AdManager.trackImpression checks the same flag.
            flintAd.impressionLogged = true
            // Subscribers of adEventBus and adObservable hear the ad here, once per impression, on
            // the calling thread.
            adShown.onNext(flintAd)
        }
        if (url != null) {
            // The event url always gets a retry here, whatever the caller passed.
            reportAdEvent(url, flintAd, appendTimestamp, true)
        }
        // Null tracking URLs request nothing. Each URL gets one retry and the caller's timestamp
        // choice.
        trackingUrls.orEmpty().forEach { requestTrackingUrl(it, appendTimestamp, true) }
    }

    /** [trackAdEvent] for the banner views; [fromBriefing] adds the timestamp to the requests. */
    @JvmStatic
    fun trackImpression(url: String?, type: AdEventType, trackingUrls: List<String>?, fromBriefing: Boolean, flintAd: Ad, view: android.view.View?) =
        trackAdEvent(url, EventType.valueOf(type.name), trackingUrls, fromBriefing, flintAd, view)

    /** Reports that the ad was viewed for [viewedMillis] milliseconds, by requesting [url]. */
    @JvmStatic
    fun trackUrl(url: String, viewedMillis: Long, ad: Ad?, params: Map<String, String>?, appendTimestamp: Boolean) =
        reportViewed(url, viewedMillis, ad, params, appendTimestamp)

    /** Reports an ad action (expand, collapse...) by requesting its tracking [url], if any. */
    @JvmStatic
    fun trackAdAction(url: String?, flintAd: Ad?, appendTimestamp: Boolean, retry: Boolean) =
        reportMetric(url, flintAd, appendTimestamp, retry)

    /**
     * Opens the landing page [url] of an ad clicked in [clickSection]; the app's current referrer
     * is sent along.
     */
    @JvmStatic
    fun openClickUrl(activity: android.app.Activity, clickSection: flipboard.service.Section?, flintAd: Ad?, url: String) =
        openBrowser(activity, FlipboardManager.instance.currentReferrer ?: clickSection?.remoteId, flintAd, url)

    /**
     * Opens the landing page [url] of an ad clicked in [clickSection] (nothing happens without a
     * url); the click is reported by the caller.
     */
    @JvmStatic
    fun trackClick(activity: android.app.Activity, clickSection: flipboard.service.Section?, flintAd: Ad?, url: String?) {
        if (url != null) {
            // A null url opens nothing. The referrer is the app's current one, else the section's
            // remote id.
            openClickUrl(activity, clickSection, flintAd, url)
        }
    }

    /** Reports a click on an ad by requesting [clickValue] and each of [clickTrackingUrls] (see [trackAdOpen]). */
    @JvmStatic
    fun trackClickUrls(clickValue: String?, clickTrackingUrls: List<String>?, flintAd: Ad?, fromBriefing: Boolean) =
        trackAdOpen(clickValue, clickTrackingUrls, flintAd, fromBriefing)

    /** The ad events, as the native ad views name them. */
    enum class ImpressionType { IMPRESSION, VIEWED, CLICK }

    /** [trackAdEvent] for the native ad views. */
    @JvmStatic
    fun trackImpressionEvent(url: String?, type: ImpressionType, trackingUrls: List<String>?, appendTimestamp: Boolean, flintAd: Ad, view: android.view.View?) =
        trackAdEvent(url, EventType.valueOf(type.name), trackingUrls, appendTimestamp, flintAd, view)

    /**
     * Reports that an ad was viewed for [viewedMillis] by requesting its viewed [url] (nothing
     * without one); [viewCount], when given, tells how often it was seen in that time.
     */
    @JvmStatic
    fun trackViewed(url: String?, viewedMillis: Long, ad: Ad?, viewCount: Int?, appendTimestamp: Boolean) {
        if (url == null) {
            return
        }
        // A view count is sent as a count parameter next to the duration.
        reportViewed(url, viewedMillis, ad, viewCount?.let { mapOf("count" to it.toString()) }, appendTimestamp)
    }

    /**
     * A PublishSubject: only subscribers present when an impression is reported receive it, and
     * nothing is replayed.
     */
    private val adShown = io.reactivex.subjects.PublishSubject.create<Ad>()

    /** The ads as their impressions are reported, as a stream (see [adObservable]). */
    class AdEvents {
        // hide() hands out the stream without letting callers push into the subject.
        fun asObservable(): io.reactivex.Observable<Ad> = adShown.hide()
    }

    /** The ads as their impressions are reported: a view counts how often its own ad was seen. */
    @JvmStatic
    val adEventBus: AdEvents = AdEvents()

    /**
     * Reports the impression of [flintAd], shown in the section [sectionId] among [sectionItems]
     * (once per ad): its impression value and tracking URLs are requested, with a timestamp when
     * [appendTimestamp].
     */
    @JvmStatic
    fun logAdImpression(sectionId: String?, sectionItems: List<flipboard.model.FeedItem>, flintAd: Ad, appendTimestamp: Boolean) {
        android.util.Log.d("flip", "ad impression in $sectionId after ${sectionItems.size} items")
        // sectionId and sectionItems only feed the log line. The impression itself is reported
        // through the ad's impression value and impression tracking URLs.
        trackAdEvent(flintAd.impressionValue, EventType.IMPRESSION, flintAd.impression_tracking_urls, appendTimestamp, flintAd, null)
    }

    /**
     * Reports a tap on [flintAd] (when any) that opened [url]: the ad's click value and click
     * tracking URLs are requested.
     */
    @JvmStatic
    fun logAdClick(url: String, flintAd: Ad?, appendTimestamp: Boolean, retry: Boolean) {
        // Without an ad, nothing is reported or logged.
        if (flintAd == null) return
        android.util.Log.d("flip", "ad click to $url")
        // A CLICK is not deduplicated, so every call requests the click URLs again.
        trackAdEvent(flintAd.click_value, EventType.CLICK, flintAd.click_tracking_urls, appendTimestamp, flintAd, null)
    }

    /** Reports that an item was displayed by requesting its display metric [url] (see [reportMetric]). */
    @JvmStatic
    fun logDisplay(url: String?, flintAd: Ad?, appendTimestamp: Boolean, retry: Boolean) =
        reportMetric(url, flintAd, appendTimestamp, retry)

    /** Reports an event of [flintAd] (its impression...) by requesting [url] and [trackingUrls] (see [trackAdEvent]). */
    @JvmStatic
    fun logAdEvent(url: String?, type: AdEventType, trackingUrls: List<String>?, appendTimestamp: Boolean, flintAd: Ad, view: android.view.View?) =
        trackImpression(url, type, trackingUrls, appendTimestamp, flintAd, view)

    /**
     * Reports that a group of items (a storyboard) was on screen for [viewedMillis] by requesting
     * its viewed [url] (nothing without one), with how many of its items were seen
     * ([itemsViewed]), how often its ad was seen ([viewCount], when known) and whether it was shown
     * as a card ad.
     */
    @JvmStatic
    fun logViewed(url: String?, viewedMillis: Long, itemsViewed: Int, viewCount: Int?, isCardAd: Boolean) {
        if (url == null) {
            return
        }
        val params = LinkedHashMap<String, String>()
        params["items"] = itemsViewed.toString()
        // Example: 3 items seen and a count of 2 on a card ad send items=3, count=2 and card=1
        // after the duration.
        viewCount?.let { params["count"] = it.toString() }
        if (isCardAd) params["card"] = "1"
        // No ad is passed, so there is no page parameter and no timestamp; the request gets one
        // retry.
        reportViewed(url, viewedMillis, null, params, false)
    }

    /** The ads as their impressions are reported: a view counts how often its own ad was seen. */
    val adObservable: java.util.function.Supplier<io.reactivex.Observable<Ad>> =
        java.util.function.Supplier { adShown.hide() }

    /** Reports a click on an ad by requesting [clickValue] and each of [clickTrackingUrls] (see [trackAdOpen]). */
    @JvmStatic
    fun trackClicks(clickValue: String?, clickTrackingUrls: List<String>?, flintAd: Ad?, fromBriefing: Boolean) =
        trackAdOpen(clickValue, clickTrackingUrls, flintAd, fromBriefing)

    /** Reports a click on an ad (not from Google Ad Manager) by requesting its click URLs. */
    @JvmStatic
    fun trackClick(clickValue: String?, clickTrackingUrls: List<String>?, flintAd: Ad?, appendTimestamp: Boolean) =
        trackClick(clickValue, clickTrackingUrls, flintAd, null, "", appendTimestamp)

    /** Opens the landing page [url] of an ad clicked in [clickSection]; nothing happens without a url. */
    @JvmStatic
    fun reportClick(activity: android.app.Activity, clickSection: flipboard.service.Section?, flintAd: Ad?, url: String?) =
        trackClick(activity, clickSection, flintAd, url)

    /** The same as [reportClick]. */
    @JvmStatic
    fun handleClick(activity: android.app.Activity, clickSection: flipboard.service.Section?, flintAd: Ad?, url: String?) =
        trackClick(activity, clickSection, flintAd, url)

    /**
     * Reports a playback measure of a video ad (loops played, time watched) by requesting its
     * tracking [url] with the [value] as a "value" parameter, plus any [params]; nothing without a url.
     */
    @JvmStatic
    fun reportPlayback(url: String?, value: Long, flintAd: Ad?, appendTimestamp: Boolean, params: Map<String, String>?, retry: Boolean) {
        if (url == null) {
            return
        }
        val all = LinkedHashMap<String, String>()
        // Example: a value of 15000 passed with fromBriefing through trackPlaybackDuration sends
        // value=15000 and briefing=1, plus the page when an ad is given.
        all["value"] = value.toString()
        params?.let { all.putAll(it) }
        if (flintAd != null) {
            all["page"] = flintAd.page.toString()
        }
        // Unlike trackAdEvent, this path honours the caller's retry flag.
        requestTrackingUrl(url, appendTimestamp, retry, all)
    }

    /**
     * Reports how long a video ad was watched ([timeMillis]) by requesting its playback duration
     * [url] (see [reportPlayback]); [fromBriefing] tells whether the ad was in the daily briefing.
     */
    @JvmStatic
    fun trackPlaybackDuration(url: String?, timeMillis: Long, flintAd: Ad?, appendTimestamp: Boolean, retry: Boolean, fromBriefing: Boolean) =
        reportPlayback(url, timeMillis, flintAd, appendTimestamp, if (fromBriefing) mapOf("briefing" to "1") else null, retry)
}
