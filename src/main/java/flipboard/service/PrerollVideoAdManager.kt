/*
 * Decides whether a pre-roll video ad should be requested before a feed video plays and, when it
 * should, turns an ad fetch into a PrerollInfo that carries an IMA ad tag URI. requestPrerollInfo
 * picks a reason from shared pacing state and returns an Observable. When subscribed, that
 * Observable either emits the reason at once or starts a fetch through fetchPrerollAd. The fetch
 * result passes through the validator and extractor, and then the received or error callback emits
 * one PrerollInfo and completes. onAdEvent, onVideoChanged and the session listener update the
 * started flag, the in-progress flag and the last-ad time that later decisions read.
 */
package flipboard.service

import io.reactivex.disposables.Disposable
import android.util.Log
import com.google.ads.interactivemedia.v3.api.AdEvent
import flipboard.gui.board.AdHelper
import flipboard.gui.board.BrandSafetyTargetingKeys
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.FlintObject
import flipboard.toolbox.usage.UsageEvent
import app.events.DefaultObserver
import util.SessionEvents
import toolbox.hasAds
import extensions.observeOnMain
import extensions.subscribeOnIo
import app.ads2.ImaAdTagBuilder
import util.Logger
import util.findDfpAdUnit
import util.logNonFatal
import java.util.concurrent.TimeUnit
import io.reactivex.Observable
import io.reactivex.ObservableEmitter

object PrerollVideoAdManager {

    private val log = Logger.getOrCreate("preroll_video_ad_manager")
    /**
     * Wall-clock time of the last STARTED ad event. It starts at 0, but the cap is only checked
     * once the started flag is set, and this value is set at the same time as that flag.
     */
    private var lastAdTimeMillis = 0L
    /**
     * Set only by a STARTED ad event; while it is false, requestPrerollInfo fetches without the
     * frequency cap or the random roll. It is cleared by the session listener and by
     * onVideoChanged.
     */
    private var sAdStarted = false
    /**
     * Mirrors the adInProgress value from the latest onAdEvent call; onVideoChanged reads it.
     */
    private var sAdInProgress = false
    /**
     * Non-null while a fetch is running; requestPrerollInfo treats non-null as a fetch in progress
     * and skips, and doFinally clears it.
     */
    private var prerollSubscription: Disposable? = null
    /**
     * Guards subscribeToForeground so that repeated calls add only one session listener.
     */
    private var subscribed = false

    private fun resetSubscription() {
        prerollSubscription = null
    }

    /**
     * Runs once for each subscription to the Observable from requestPrerollInfo, so subscribing
     * twice issues two fetches.
     */
    private fun fetchPrerollAd(
        shouldFetch: Boolean,
        feedItem: FeedItem,
        section: Section,
        prerollInfo: PrerollInfo,
        emitter: ObservableEmitter<PrerollInfo>
    ) {
        if (shouldFetch) {
            // The same targeting keys go into both the request parameters and the callbacks, so
            // the fallback tag uses the keys the request used.
            val brandSafetyTargetingKeys = buildAdTargeting(feedItem)
            // Storing the Disposable marks the fetch as in progress. The chain checks that the
            // result has ads (throwing otherwise, which takes the error path), keeps the first ad
            // and hands it to AdReceivedCallback. Any error, including the failed ad check,
            // reaches AdErrorCallback before the observer, and doFinally clears the marker on
            // either outcome.
            prerollSubscription = AdService2.fetchSectionAd(section.remoteId, null, null, 0,
                    null, null, null, null, null,
                    null, FlipboardManager.instance.isBranchEnabled,
                    true, AdHelper.buildAdRequestParams(section.isSpecialFeed,
                    FlipboardManager.instance.isBranchEnabled, 0, true,
                    section.meta.adHints?.findDfpAdUnit(), brandSafetyTargetingKeys), false, "preroll")
                    .subscribeOnIo()
                    .observeOnMain()
                    .doOnNext(FlintResultValidator)
                    .map(FirstAdExtractor)
                    .doOnNext(AdReceivedCallback(section, feedItem, brandSafetyTargetingKeys, prerollInfo, emitter))
                    .doOnError(AdErrorCallback(section, feedItem, brandSafetyTargetingKeys, prerollInfo, emitter))
                    .doFinally(::resetSubscription)
                    .subscribeWith(DefaultObserver<Ad>())
        } else {
            // With no fetch, the reason chosen in requestPrerollInfo is emitted unchanged, and the
            // stream completes synchronously during subscription.
            emitter.onNext(prerollInfo)
            emitter.onComplete()
        }
    }

    /** Gets brand safety targeting keys from the given [FeedItem] if applicable and available. */
    fun buildAdTargeting(feedItem: FeedItem): BrandSafetyTargetingKeys? {
        // Null unless AdHelper says brand safety applies for the current branch setting; callers
        // pass the result, null included, to the request params and to tag building.
        val prerollVideoUrl = if (AdHelper.shouldApplyBrandSafety(FlipboardManager.instance.isBranchEnabled)) {
            // Prefers the H.264 URL; if both are null, the URL set is empty and the URL field is
            // null.
            val url = feedItem.h264URL ?: feedItem.videoUrl
            val brandSafetyTags = feedItem.brandSafetyTags
            // Three states: null when there are no tags, otherwise whether "b:clean" is present;
            // for example, tags ["b:clean"] give true and ["x"] give false.
            val isClean = if (brandSafetyTags.isEmpty()) null else brandSafetyTags.contains("b:clean")
            BrandSafetyTargetingKeys(brandSafetyTags, feedItem.brandSafetyKeywords.toSet(),
                    feedItem.brandSafetyAdjacentTopics.toSet(), setOfNotNull(url), url, isClean)
        } else {
            null
        }
        return prerollVideoUrl
    }

    fun subscribeToForeground() {
        if (!subscribed) {
            // The returned Disposable is not kept, so nothing here ever unsubscribes the listener;
            // the flag makes later calls do nothing.
            SessionEvents.observeEvents().doOnNext(AppForegroundListener).subscribe()
            subscribed = true
        }
    }

    fun onAdEvent(event: AdEvent, adInProgress: Boolean) {
        // Recorded before any filtering, so every event, progress events included, updates the
        // in-progress flag.
        sAdInProgress = adInProgress
        // AD_PROGRESS events are skipped only for logging; the STARTED check below still sees
        // every event.
        if (event.type != AdEvent.AdEventType.AD_PROGRESS) {
            if (log.isEnabled) {
                Log.d(if (log == Logger.main) Logger.tag else "${Logger.tag}: ${log.name}",
                        "ad event: ${event.type.name}")
            }
            val adData = event.adData
            if (adData != null) {
                if (log.isEnabled) {
                    Log.d(if (log == Logger.main) Logger.tag else "${Logger.tag}: ${log.name}",
                            "ad event log: $adData")
                }
            }
        }
        // A STARTED event both stamps the pacing clock and turns on the cap and roll checks in
        // requestPrerollInfo.
        if (event.type == AdEvent.AdEventType.STARTED) {
            lastAdTimeMillis = System.currentTimeMillis()
            sAdStarted = true
        }
    }

    fun onVideoChanged() {
        // Only a change made while an ad plays resets the started flag, so the next
        // requestPrerollInfo takes the first_video branch and skips the cap and the roll.
        if (sAdInProgress) {
            sAdInProgress = false
            sAdStarted = false
            if (log.isEnabled) {
                Log.d(if (log == Logger.main) Logger.tag else "${Logger.tag}: ${log.name}",
                        "video changed while playing ad, next video will have guaranteed ad")
            }
        }
    }

    fun requestPrerollInfo(section: Section, feedItem: FeedItem): Observable<PrerollInfo> {
        // Computed once up front; for example, a STARTED event 90000 ms ago gives 90 seconds.
        val secondsSinceLastAd = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - lastAdTimeMillis)
        var shouldFetch = true
        // The branches are tried in order, and the first match wins: fetch in progress, app
        // version, short content, no ad started yet, frequency cap, then a random roll. The reason
        // and shouldFetch are fixed here at call time, not when the Observable is subscribed.
        val prerollInfo: PrerollInfo = when {
            prerollSubscription != null -> {
                if (log.isEnabled) {
                    Log.d(if (log == Logger.main) Logger.tag else "${Logger.tag}: ${log.name}",
                            "[tryToLoadAd] skip, another pre-roll video ad fetch is already in progress")
                }
                shouldFetch = false
                PrerollInfo(UsageEvent.PrerollReason.pre_roll_fetch_in_progress)
            }
            // Checked before the duration and pacing checks, so an ineligible version never
            // fetches, whatever the other state is.
            !AdHelper.isVersionAtMost(ConfigSettingProvider.setting.prerollVideoMinAppVersion, false) -> {
                if (log.isEnabled) {
                    Log.d(if (log == Logger.main) Logger.tag else "${Logger.tag}: ${log.name}",
                            "[tryToLoadAd] pre-roll video ads not enabled for current app version: " +
                            "4.3.4 (requires ${ConfigSettingProvider.setting.prerollVideoMinAppVersion})")
                }
                shouldFetch = false
                PrerollInfo(UsageEvent.PrerollReason.incompatible_app_version)
            }
            // A duration of 0 or less does not count as short. With a minimum of 30, a 20-second
            // item is skipped, while a 0-second one goes on to the next checks.
            feedItem.duration > 0 && feedItem.duration < ConfigSettingProvider.setting.prerollVideoAdMinContentDuration -> {
                shouldFetch = false
                if (log.isEnabled) {
                    val str = "[tryToLoadAd] skip since video duration is under given threshold of " +
                            ConfigSettingProvider.setting.prerollVideoAdMinContentDuration
                    Log.d(if (log == Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", str)
                }
                PrerollInfo(UsageEvent.PrerollReason.duration_threshold)
            }
            // Before any ad has started, or after a reset, the request fetches without the cap or
            // the roll.
            !sAdStarted -> {
                if (log.isEnabled) {
                    Log.d(if (log == Logger.main) Logger.tag else "${Logger.tag}: ${log.name}",
                            "[tryToLoadAd] fetching pre-roll video ad, first attempt after opening/foregrounding app")
                }
                PrerollInfo(UsageEvent.PrerollReason.first_video)
            }
            // For example, with a minimum of 120 and the last ad 90 seconds ago, the fetch is
            // skipped; at 120 seconds or more, the roll decides.
            secondsSinceLastAd < ConfigSettingProvider.setting.prerollVideoAdPacingMinSecondsBetweenAds -> {
                shouldFetch = false
                if (log.isEnabled) {
                    val str = "[tryToLoadAd] skip due to frequency cap, elapsed seconds since last ad: $secondsSinceLastAd" +
                            " (requires >= ${ConfigSettingProvider.setting.prerollVideoAdPacingMinSecondsBetweenAds})"
                    Log.d(if (log == Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", str)
                }
                PrerollInfo(UsageEvent.PrerollReason.frequency_cap)
            }
            else -> {
                // rand is uniform over 1..100 inclusive, so a setting of 30 fetches when rand is 1
                // to 30, about 30% of calls; a setting of 0 never fetches and 100 always does.
                val rand = (1..100).random()
                if (rand <= ConfigSettingProvider.setting.prerollVideoAdPacingPercentToCallAd) {
                    if (log.isEnabled) {
                        Log.d(if (log == Logger.main) Logger.tag else "${Logger.tag}: ${log.name}",
                                "[tryToLoadAd] fetching pre-roll video ad, rolled a $rand (requires <= " +
                                "${ConfigSettingProvider.setting.prerollVideoAdPacingPercentToCallAd} to load ad)")
                    }
                    PrerollInfo(UsageEvent.PrerollReason.show_ad)
                } else {
                    shouldFetch = false
                    if (log.isEnabled) {
                        Log.d(if (log == Logger.main) Logger.tag else "${Logger.tag}: ${log.name}",
                                "[tryToLoadAd] lucky! no ad! rolled a $rand (requires <= " +
                                "${ConfigSettingProvider.setting.prerollVideoAdPacingPercentToCallAd} to load ad)")
                    }
                    PrerollInfo(UsageEvent.PrerollReason.dont_show_ad)
                }
            }
        }
        // create defers the fetch until subscription; each subscription calls fetchPrerollAd with
        // the same prerollInfo object, which the callbacks mutate.
        return Observable.create<PrerollInfo> { emitter -> fetchPrerollAd(shouldFetch, feedItem, section, prerollInfo, emitter) }
    }

    /** Check result object for ads. */
    private object FlintResultValidator : (FlintObject) -> Unit {
        /**
         * Runs as doOnNext, so a failed check throws into the stream and is routed to
         * AdErrorCallback, which builds the fallback tag.
         */
        override fun invoke(flintResult: FlintObject) {
            check(flintResult.ads.hasAds) { "No ads in result object" }
        }
    }

    /** Grab the first ad from the object. */
    private object FirstAdExtractor : (FlintObject) -> Ad {
        /**
         * Relies on FlintResultValidator running before it in the chain to reject results whose
         * hasAds is false.
         */
        override fun invoke(flintResult: FlintObject): Ad {
            return flintResult.ads[0]
        }
    }

    private object AppForegroundListener : (SessionEvents.SessionEvent) ->  Unit {
        /**
         * Only LoginEvent resets the started flag, which makes the next request a first_video
         * fetch; other session events are ignored.
         */
        override fun invoke(sessionEvent: SessionEvents.SessionEvent) {
            if (sessionEvent is SessionEvents.SessionEvent.LoginEvent) {
                if (log.isEnabled) {
                    Log.d(if (log == Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "app foregrounded")
                }
                sAdStarted = false
            }
        }
    }

    /**
     * Fallback path: builds a tag URI with no ad, using the same section, item and targeting keys
     * as the failed request.
     */
    private class AdErrorCallback(val section: Section, val feedItem: FeedItem,
                                  val brandSafetyTargetingKeys: BrandSafetyTargetingKeys?,
                                  val prerollInfo: PrerollInfo, val emitter: ObservableEmitter<PrerollInfo>) : (Throwable) -> Unit {
        override fun invoke(throwable: Throwable) {
            if (log.isEnabled) {
                Log.d(if (log == Logger.main) Logger.tag else "${Logger.tag}: ${log.name}",
                        "[tryToLoadAd] flint ad query failed, fall back to fetch from GAM", throwable)
            }
            val adTagUri = ImaAdTagBuilder.buildAdTagUri(section, feedItem, null, brandSafetyTargetingKeys)
            if (adTagUri != null) {
                if (log.isEnabled) {
                    Log.d(if (log == Logger.main) Logger.tag else "${Logger.tag}: ${log.name}",
                            "[tryToLoadAd] fallback IMA ad tag URI created successfully: $adTagUri")
                }
                // On success, the original reason object is mutated and emitted, so its reason
                // stays the one requestPrerollInfo chose.
                prerollInfo.adTagUri = adTagUri
                emitter.onNext(prerollInfo)
            } else {
                if (log.isEnabled) {
                    Log.d(if (log == Logger.main) Logger.tag else "${Logger.tag}: ${log.name}",
                            "[tryToLoadAd] failed to create fallback IMA ad tag URI")
                }
                // On failure, a new PrerollInfo replaces the chosen one, so the reason becomes
                // failed_to_create_tag.
                emitter.onNext(PrerollInfo(UsageEvent.PrerollReason.failed_to_create_tag))
            }
            // The stream completes after one emission and the error is not passed to the emitter,
            // so subscribers see a normal completion; the throwable is only logged as non-fatal.
            emitter.onComplete()
            logNonFatal(throwable, "preroll_video_ad_manager: Flint request failed")
        }
    }

    /**
     * Success path: follows the same emit rules as AdErrorCallback, except that the tag is built
     * from the received ad and nothing is logged as non-fatal.
     */
    private class AdReceivedCallback(val section: Section, val feedItem: FeedItem,
                                     val brandSafetyTargetingKeys: BrandSafetyTargetingKeys?,
                                     val prerollInfo: PrerollInfo, val emitter: ObservableEmitter<PrerollInfo>) : (Ad) -> Unit {
        override fun invoke(ad: Ad) {
            if (log.isEnabled) {
                Log.d(if (log == Logger.main) Logger.tag else "${Logger.tag}: ${log.name}",
                        "[tryToLoadAd] received a flint ad -- type: ${ad.ad_type}, subtype: ${ad.sub_type}")
            }
            val adTagUri = ImaAdTagBuilder.buildAdTagUri(section, feedItem, ad, brandSafetyTargetingKeys)
            if (adTagUri != null) {
                if (log.isEnabled) {
                    Log.d(if (log == Logger.main) Logger.tag else "${Logger.tag}: ${log.name}",
                            "[tryToLoadAd] IMA ad tag URI created successfully: $adTagUri")
                }
                prerollInfo.adTagUri = adTagUri
                emitter.onNext(prerollInfo)
            } else {
                if (log.isEnabled) {
                    Log.d(if (log == Logger.main) Logger.tag else "${Logger.tag}: ${log.name}",
                            "[tryToLoadAd] failed to create IMA ad tag URI")
                }
                emitter.onNext(PrerollInfo(UsageEvent.PrerollReason.failed_to_create_tag))
            }
            // Completes after the single emission, whichever branch ran.
            emitter.onComplete()
        }
    }
}
