/*
 * Tracks the ads of one feed and, when built with the feed callbacks, also places them. fetchAds
 * runs one ad-server query at a time on the io scheduler and queues the returned ads in readyAds.
 * It hands the first queued ad to onAdReady on the main thread once enough items have passed. The
 * feed then calls onAdPlaced, which records the id in placedAdIds and lastAdId for later queries.
 * clearAds and resetState drop the pending query and the queue, and release does the same for
 * good. Persistent-ad timing lives in the companion and is shared by all managers.
 */
package flipboard.service

import ads.AdRequestOptions
import android.content.Context
import callbacks.AdItemCallbacks
import flipboard.gui.FloatingViewCoordinator
import flipboard.gui.board.BrandSafetyTargetingKeys
import flipboard.model.Ad
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.SortedMap
import java.util.TreeMap
import java.util.UUID
import viewability.AdSession

/**
 * Reports what happens to the ads of one feed to the ad server.
 */
class AdManager @JvmOverloads constructor(
    /** Whether the feed is the daily briefing, whose ads the ad server counts apart. */
    val isFromBriefing: Boolean = false,
) {
    /**
     * Reports that [ad] was shown: requests each of [urls] (its impression tracking URLs) and,
     * for an [AdService.ReportType.IMPRESSION], records it in the ad's measurement [session] too.
     * [callbacks] is the view showing the ad.
     */
    fun reportImpression(
        ad: Ad,
        urls: List<String>?,
        type: AdService.ReportType,
        session: AdSession?,
        callbacks: AdItemCallbacks,
    ) {
        // Each URL is requested with a timestamp and one retry. A null list requests nothing, but
        // the session and log steps still run.
        urls?.forEach { url ->
            AdService.reportAdEvent(url, ad, true, true)
        }
        if (type == AdService.ReportType.IMPRESSION) {
            session?.startSession()
        }
        util.Logger.main.debug("impression of ad on page %d reported by %s", ad.page, callbacks.javaClass.simpleName)
    }

    /** What the ads this feed asks for may be. */
    private var adRequestOptions: AdRequestOptions = AdRequestOptions()

    /** The ads placed in the feed now, by list position; null for managers that place no ads. */
    private var placedAdsProvider: (() -> TreeMap<Int, AdService.AdHolder>)? = null

    /** Hears each loaded ad that is due to be placed. */
    private var onAdReady: ((AdService.AdHolder) -> Unit)? = null

    /** The ad query in flight, if any; one at a time. */
    private var pendingRequest: Disposable? = null

    /** Loaded ads waiting for enough feed items to pass before they are placed. */
    private val readyAds = ArrayDeque<AdService.AdHolder>()

    /** The ids of the ads placed in this feed, sent with each query so none comes twice. */
    private val placedAdIds = LinkedHashSet<String>()
    /**
     * Id of the most recently placed ad. onAdPlaced sets it, resetState clears it, and every query
     * sends it.
     */
    private var lastAdId: String? = null
    /**
     * Stays fixed for the manager's life, so every query from this feed carries the same session
     * id.
     */
    private val sessionId: String = UUID.randomUUID().toString()
    /**
     * Set only by release and never cleared; once it is set, fetchAds returns at once.
     */
    private var released = false

    /**
     * A manager that also places ads in a feed: it asks the ad server for ads as the user
     * scrolls ([fetchAds]), reads the ads already placed from [placedAdsProvider] and hands each
     * loaded ad that is due to [onAdReady].
     */
    constructor(
        context: Context,
        isFromBriefing: Boolean,
        adRequestOptions: AdRequestOptions,
        placedAdsProvider: () -> TreeMap<Int, AdService.AdHolder>,
        onAdReady: (AdService.AdHolder) -> Unit,
    ) : this(isFromBriefing) {
        this.adRequestOptions = adRequestOptions
        this.placedAdsProvider = placedAdsProvider
        this.onAdReady = onAdReady
        FLAdManager.log.debug("ad manager created for %s", context.javaClass.simpleName)
    }

    /**
     * The placed ads whose list positions lie between [from] and [to] (each end included when
     * its flag says so), by position.
     */
    fun adsInRange(from: Int, fromInclusive: Boolean, to: Int, toInclusive: Boolean): SortedMap<Int, AdService.AdHolder> {
        val placed = placedAdsProvider?.invoke() ?: return TreeMap()
        // TreeMap.subMap throws IllegalArgumentException when from is above to, so that case
        // returns an empty map instead.
        if (from > to) return TreeMap()
        // Copying the view gives a map that does not change along with the feed's. Example: with
        // ads at 3, 10 and 17, (3, false, 17, true) gives 10 and 17.
        return TreeMap(placed.subMap(from, fromInclusive, to, toInclusive))
    }

    /**
     * Reports that [ad] scrolled into view by requesting its impression [urls]; [event] tells a
     * real impression from a skipped (empty) slot. Each ad is reported once.
     */
    fun trackImpression(ad: Ad, urls: List<String>?, event: FLAdManager.ImpressionEvent) {
        // The flag lives on the Ad, and AdService.trackAdEvent checks the same flag. An ad
        // reported here is therefore not reported as an impression there again.
        if (ad.impressionLogged) return
        ad.impressionLogged = true
        ad.impressionReason = event.name.lowercase()
        urls?.forEach { url -> AdService.reportAdEvent(url, ad, true, true) }
        FLAdManager.log.debug("ad %d impression: %s", ad.ad_id, event)
    }

    /**
     * Drops the ad query in flight and the loaded ads not placed yet, and returns the list
     * positions of the placed ads after [lastSeenPosition] (the user has not seen them), which the
     * feed removes so fresh ads take their place.
     */
    fun clearAds(lastSeenPosition: Int): List<Int> {
        // Disposing the query first keeps a late response from refilling readyAds after it is
        // cleared.
        pendingRequest?.dispose()
        pendingRequest = null
        readyAds.clear()
        val placed = placedAdsProvider?.invoke() ?: return emptyList()
        // Keeps only positions strictly after lastSeenPosition. Example: ads at 4, 12 and 20 with
        // 12 seen give [20].
        val unseen = placed.tailMap(lastSeenPosition, false)
        // Their ids leave placedAdIds, so later queries no longer exclude them. lastAdId is left
        // as it is.
        unseen.values.forEach { placedAdIds.remove(it.ad.ad_id.toString()) }
        return unseen.keys.toList()
    }

    /** Forgets what was placed, for a fresh feed. */
    fun resetState() {
        pendingRequest?.dispose()
        pendingRequest = null
        readyAds.clear()
        placedAdIds.clear()
        lastAdId = null
    }

    /** The feed is gone: no more queries, and loaded ads are dropped. */
    fun release() {
        released = true
        resetState()
        placedAdsProvider = null
        // Clearing both callbacks drops the manager's references to the feed.
        onAdReady = null
    }

    /**
     * Asks for the next ad of the feed of [section] ([sectionId]) shown in a [widthDp] x [heightDp]
     * area, the user having seen the feed up to [lastSeenPosition] and [itemsSinceLastAd] items
     * since the last ad. A loaded ad waits until enough items passed (its min_items_before_shown)
     * and then goes to the feed. [neighboringUrls] and [brandSafetyKeys] describe the content
     * around the slot, for targeting. Video ads are not asked for while a view floats over the
     * feed ([floatingViews]).
     */
    fun fetchAds(
        section: Section,
        sectionId: String,
        widthDp: Int,
        heightDp: Int,
        lastSeenPosition: Int,
        itemsSinceLastAd: Int,
        isLandscape: Boolean,
        floatingViews: FloatingViewCoordinator,
        neighboringUrls: () -> List<String>,
        brandSafetyKeys: () -> BrandSafetyTargetingKeys?,
    ) {
        if (released) return
        val waiting = readyAds.firstOrNull()
        // While a loaded ad waits, no new query is made; the call only checks whether that ad is
        // due. Example: with min_items_before_shown 3, itemsSinceLastAd 2 keeps the ad queued, and
        // a later call with 3 delivers it.
        if (waiting != null) {
            if (itemsSinceLastAd >= waiting.ad.min_items_before_shown) {
                readyAds.removeFirst()
                onAdReady?.invoke(waiting)
            }
            return
        }
        // Only one query runs at a time. pendingRequest is cleared when the query completes or
        // fails.
        if (pendingRequest != null) return
        val placed = placedAdsProvider?.invoke()
        val keys = brandSafetyKeys()
        val params = LinkedHashMap<String, Any>()
        params["ngl"] = "1"
        params["ad_position"] = lastSeenPosition
        params["width"] = widthDp
        params["height"] = heightDp
        params["orientation"] = if (isLandscape) "landscape" else "portrait"
        // Video is offered only when the options allow it, the server config enables video ads and
        // no view floats over the feed.
        params["autoplay_video_ok"] = if (adRequestOptions.allowVideo && isVideoAdsEnabled() && !floatingViews.hasFloatingView) "1" else "0"
        params["banner_ok"] = if (adRequestOptions.allowBanner) "1" else "0"
        // Lists are sent as comma-joined strings, and an empty keyword or URL list is left out.
        if (adRequestOptions.keywords.isNotEmpty()) params["keywords"] = adRequestOptions.keywords.joinToString(",")
        keys?.let {
            params["bs_tags"] = it.tags.joinToString(",")
            params["bs_keywords"] = it.keywords.joinToString(",")
            params["bs_topics"] = it.adjacentTopics.joinToString(",")
        }
        val urls = neighboringUrls()
        if (urls.isNotEmpty()) params["content_urls"] = urls.joinToString(",")
        // placedAdIds goes along as a list, so the server is told which ads the feed already
        // holds. placed.isNullOrEmpty() is true when no ad is placed yet or the manager places
        // none.
        pendingRequest = AdService2.fetchSectionAd(
            sectionId, null, lastAdId, lastSeenPosition, placedAdIds.toList(), null, lastSeenPosition,
            sessionId, null, null, isFromBriefing, placed.isNullOrEmpty(), params, true, "feed")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ flint ->
                flint.ads.forEach { ad ->
                    ad.sectionId = sectionId
                    // Every returned ad is queued and tagged with the section it was asked for.
                    readyAds.addLast(AdService.AdHolder(ad))
                }
                // This runs on the main thread. itemsSinceLastAd is the value from when the query
                // was made, so at most the first ad is delivered here and the rest wait for later
                // fetchAds calls.
                val next = readyAds.firstOrNull()
                if (next != null && itemsSinceLastAd >= next.ad.min_items_before_shown) {
                    readyAds.removeFirst()
                    onAdReady?.invoke(next)
                }
            }, { error ->
                pendingRequest = null
                FLAdManager.log.debug("no ad for %s (%s): %s", section.title, sectionId, error.message)
            }, {
                pendingRequest = null
            })
    }

    /** [adHolder] went into the feed of [section]: later queries name it as the last ad. */
    fun onAdPlaced(adHolder: AdService.AdHolder, section: Section, floatingViews: FloatingViewCoordinator) {
        val id = adHolder.ad.ad_id.toString()
        // Ids are kept as strings. A repeated id leaves the set unchanged, but lastAdId still
        // moves to it.
        lastAdId = id
        placedAdIds.add(id)
        FLAdManager.log.debug("ad %s placed in %s at %d (floating view: %s)", id, section.remoteId, adHolder.ad.position, floatingViews.hasFloatingView)
    }

    /** The quartiles of each ad's video already reported (start, 25%, 50%, 75%, complete), kept while the ad lives. */
    private val adFlags = java.util.WeakHashMap<Ad, BooleanArray>()

    /** The quartile flags of [ad]'s video, shared by every player that shows it so none is reported twice. */
    fun getAdFlags(ad: Ad): BooleanArray = synchronized(adFlags) {
        // Every call for the same ad returns the same five-flag array, one flag per quartile
        // listed on adFlags, so all players write into one place. The lock is needed because
        // WeakHashMap is not thread-safe.
        adFlags.getOrPut(ad) { BooleanArray(QUARTILE_COUNT) }
    }

    /**
     * The user dismissed the persistent (floating) video ad of this feed, or it played to its
     * end: the next one waits for the configured timeout from now.
     */
    fun onPersistentAdDismissed() {
        // Stored in the companion, so the timeout applies across all managers and feeds.
        lastPersistentAdDismissedAt = android.os.SystemClock.elapsedRealtime()
    }

    /**
     * Timestamps here are elapsed realtime, so wall-clock changes do not affect them. They are
     * volatile so every thread sees the latest write.
     */
    companion object {
        private const val QUARTILE_COUNT = 5

        /** When a persistent video ad was last dismissed (elapsed realtime ms); 0 when never. */
        @Volatile
        private var lastPersistentAdDismissedAt = 0L

        /** When a persistent video ad was last shown (elapsed realtime ms); 0 when never. */
        @Volatile
        private var lastPersistentAdShownAt = 0L

        /** Records that a persistent video ad was shown (its impression), for the timeout between them. */
        @JvmStatic
        fun recordImpression() {
            lastPersistentAdShownAt = android.os.SystemClock.elapsedRealtime()
        }

        /**
         * Whether a persistent video ad may be shown now: the configured number of seconds
         * (showPersistentVideoTimeoutSeconds; 0 for no limit) passed since the last one was shown
         * or dismissed.
         */
        @JvmStatic
        fun canShowPersistentAd(): Boolean {
            val timeoutMillis = ConfigSettingStore.getSetting().showPersistentVideoTimeoutSeconds * 1000L
            if (timeoutMillis <= 0) return true
            // Whichever of shown and dismissed came later counts. Example: timeout 30 s, last
            // shown at 100000 ms, now 125000 ms gives 25000 < 30000, so the result is false.
            val last = maxOf(lastPersistentAdDismissedAt, lastPersistentAdShownAt)
            // 0 means neither has happened yet, so the first persistent ad is allowed.
            return last == 0L || android.os.SystemClock.elapsedRealtime() - last >= timeoutMillis
        }

        /** Whether video ads may be placed: the server config allows them. */
        @JvmStatic
        fun isEnabled(): Boolean = ConfigSettingStore.getSetting().enableVideoAds

        /** Same as [isEnabled]: whether the server config allows video ads. */
        @JvmStatic
        fun isVideoAdsEnabled(): Boolean = isEnabled()
    }
}
