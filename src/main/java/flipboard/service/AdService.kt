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

    /**
     * One loaded ad and, once it has been built, the view that shows it.
     */
    class AdHolder(val ad: Ad) {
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
            url + (if (url.contains('?')) "&" else "?") + "ts=" + System.currentTimeMillis()
        } else {
            url
        }
        val request = try {
            okhttp3.Request.Builder().url(target).get().build()
        } catch (e: IllegalArgumentException) {
            util.logNonFatal(e, "bad ad tracking url for ad on page ${ad.page}")
            return
        }
        val client = FlipboardManager.instance.flapClient.httpClient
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
        val parsed = url.toHttpUrlOrNull()
        if (parsed == null) {
            util.Logger.main.warn("bad ad tracking url: %s", url)
            return
        }
        val target = parsed.newBuilder().apply {
            params.forEach { (name, value) -> addQueryParameter(name, value) }
            if (appendTimestamp) addQueryParameter("ts", System.currentTimeMillis().toString())
        }.build()
        val request = okhttp3.Request.Builder().url(target).get().build()
        val client = FlipboardManager.instance.flapClient.httpClient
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
        val urls = listOfNotNull(clickValue) + clickTrackingUrls.orEmpty()
        urls.forEach { requestTrackingUrl(it, true, true) }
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
            intent.putExtra(android.provider.Browser.EXTRA_HEADERS, android.os.Bundle().apply { putString("Referer", referrer) })
        }
        try {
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
            return
        }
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
        urls.forEach { requestTrackingUrl(it, false, true) }
    }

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

    /**
     * Reports event [type] of [flintAd]: requests its event URL [url] and each of
     * [trackingUrls]. An impression is reported once per ad: later calls for an ad whose
     * impression was logged do nothing. [view] is the ad's view (unused by the request itself).
     */
    @JvmStatic
    fun trackAdEvent(url: String?, type: EventType, trackingUrls: List<String>?, appendTimestamp: Boolean, flintAd: Ad, view: android.view.View?) {
        if (type == EventType.IMPRESSION) {
            if (flintAd.impressionLogged) return
            flintAd.impressionLogged = true
        }
        if (url != null) {
            reportAdEvent(url, flintAd, appendTimestamp, true)
        }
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
}
