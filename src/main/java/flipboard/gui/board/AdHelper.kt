/*
 * Collects ad helpers in one singleton: a report-ad flow, video playback tracking, insertion and
 * prep settings, request parameter building and a cached limit-ad-tracking lookup. Reporting
 * starts in showReportAdDialog. Confirming a reason calls sendAdReport, which posts the report.
 * When the response carries a presigned URL and uploads are allowed, sendAdPayload then uploads a
 * screenshot and JSON parts. The tracking methods are synchronized on the object, and
 * trackPlaybackProgress relies on a caller-owned BooleanArray so each quarter fires once.
 * buildAdRequestParams merges ad unit key-values with device, consent, brand safety and bidding
 * values into one map, which toQueryString can flatten.
 */
package flipboard.gui.board

import android.content.Context
import android.util.Log
import android.view.View
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import app.config2.ConsentManager
import core.R
import debug.DebugToast
import app.experiments.ExperimentsManager
import util.getThemeColor
import ext.isBundledInstall
import ext.jsonRequestBody
import ext.observeOnMainThread
import ext.subscribeOnBackground
import flipboard.activities.FlipboardActivity
import flipboard.app.flipping.FlipUtil
import flipboard.model.Ad
import flipboard.model.AdMetricValues
import flipboard.model.AdReportingBody
import flipboard.model.AdUnit
import flipboard.model.FeedItem
import flipboard.model.Tracking
import flipboard.service.AdManager
import flipboard.service.AdService
import flipboard.service.ConfigSettingProvider
import flipboard.service.DebugAdOverrides
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardSettings
import flipboard.service.GlobalPrefs
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import json.toJson
import app.ads.MediaAdSession
import measurement.getDeviceVolume
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import rx.SimpleObserver
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.ads2.ActionSheet
import util.DeviceUtil
import util.LocationHelper
import app.ads2.Logger
import util.findDfpAdUnit
import util.logNonFatal
import util.reportException
import util.setDialogTitle
import util.showMessage
import util.writeToFile
import io.reactivex.Observable
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.Optional

object AdHelper {
    private val log = Logger.create(javaClass.simpleName)
    /**
     * Counts failed advertising ID lookups. Once it reaches 3, observeLimitAdTracking stops trying
     * and answers false unless a value is already cached.
     */
    private var playServicesFailures = 0
    /**
     * Cached lookup result. It stays empty until a lookup succeeds and is set back to empty after
     * a failure, so a later call retries while failures stay under the limit.
     */
    private var limitAdTracking: Optional<Boolean> = Optional.empty()

    /**
     * Uploads the screenshot, the ad item JSON and the report JSON to the presigned URL from the
     * report response. It is reached only from the success path of sendAdReport.
     */
    private fun sendAdPayload(
        presignedUrl: String,
        imageContainer: View,
        ad: FeedItem,
        reportSubmission: AdReportingBody,
        actionTaken: ReportAdType
    ) {
        val ctx = imageContainer.context
        // Reports of type irrelevant capture no screenshot, so their upload carries no image part.
        val screenshot =
            if (actionTaken !== ReportAdType.irrelevant) FlipUtil.renderer(
                ctx,
                getThemeColor(ctx, R.attr.backgroundDefault)
            ).capture(imageContainer) else null
        val imageFile: RequestBody? = if (screenshot != null) {
            // Builds a fixed path in the cache directory, adding a slash only when the path lacks
            // one. Every report reuses this same file name.
            val screenshotName = StringBuilder(ctx.cacheDir.absolutePath)
                .apply { if (this[length - 1] != '/') append("/") }
                .append("report_ad_screenshot.jpg")
            val file = File(screenshotName.toString())
            // Deleting first clears a screenshot left by an earlier report before the new file is
            // created and written.
            file.delete()
            try {
                file.createNewFile()
                writeToFile(screenshot.bitmap, file)
                // The capture can be released here because the request body reads the written
                // file, not the bitmap.
                FlipUtil.release(screenshot)
                file.asRequestBody("image/jpeg".toMediaType())
            } catch (e: IOException) {
                reportException(e, "Failed to upload ad info to S3")
                null
            }
        } else null
        val rawPayload = ad.toJson()
        // A null JSON conversion leaves that part null instead of stopping the upload; the report
        // body below follows the same rule.
        val requestedBody = if (rawPayload != null) jsonRequestBody(rawPayload) else null
        val responseRequestBody =
            reportSubmission.toJson()?.let { jsonRequestBody(it) }

        // The request is subscribed on a background scheduler and observed on the main thread, so
        // the debug toasts in the callbacks run on the UI thread.
        observeOnMainThread(
            subscribeOnBackground(
                FlipboardManager.instance.flapClient.flapService.postAdInfo(
                    presignedUrl,
                    DeviceUtil.getDeviceInfo(),
                    imageFile,
                    requestedBody,
                    responseRequestBody
                )
            )
        )
            .doOnNext {
                log.info("Successfully uploaded ad info")
                // The presigned URL is shown only in dev builds, as a quick check that the upload
                // happened.
                if (FlipboardManager.instance.isDevBuild()) {
                    DebugToast.show(presignedUrl)
                }
            }
            .doOnError {
                reportException(it, "Error reporting ad")
                if (FlipboardManager.instance.isDevBuild()) {
                    DebugToast.show("There was an error uploading the ad payload")
                }
            }
            .subscribe(SimpleObserver())
    }

    /**
     * Gathers the ad's visible fields into an AdReportingBody and posts it with the chosen type.
     * The "report sent" message is shown in every case, even when the IDs are missing and nothing
     * is sent.
     */
    private fun sendAdReport(
        activity: FlipboardActivity,
        section: Section?,
        feedItem: FeedItem,
        actionTaken: ReportAdType,
        imageContainer: View
    ) {
        // Title, text and image come from this header item, while advertiser, SDK, values and
        // flint IDs are read from the outer feedItem.
        val headerToUse = feedItem.refersTo ?: feedItem //fall back on normal item as header
        // The unit ID comes from the section's ad hints. It is null when there is no section, no
        // hints or no matching unit.
        val docId = section?.meta?.adHints?.let { findDfpAdUnit(it) }?.unit_id
        val title = headerToUse.strippedTitle
        // Takes the first non-null of excerpt, subtitle and caption.
        val description =
            headerToUse.strippedExcerptText ?: headerToUse.subtitle ?: headerToUse.caption
        val advertiser =
            feedItem.dfpUnifiedNativeAd?.advertiser ?: feedItem.advertiserName
        // The SDK is named by the mediation adapter class, preferring the holder's ad over the
        // native ad's response info.
        val sdk =
            feedItem.adHolder?.ad?.mediationAdapterClassName
                ?: feedItem.dfpUnifiedNativeAd?.responseInfo?.mediationAdapterClassName
        val image = headerToUse.image?.image ?: headerToUse.availableImage?.image
        val clickValue = feedItem.clickValue
        val impressionValue = feedItem.impressionValue
        val flintAdId = feedItem.flintAd?.flint_ad_id
        val flintOrderId = feedItem.flintAd?.orderId
        val reportSubmission = AdReportingBody(
            title,
            description,
            advertiser,
            sdk,
            image,
            clickValue,
            impressionValue,
            flintAdId,
            flintOrderId,
            docId
        )

        val queryId = feedItem.adHolder?.ad?.queryId?.toString()
        val requestId = section?.sectionId
        // Uploads are skipped only when config disables them and this is not a dev build, so dev
        // builds always upload. The negated flag is also sent to the server with the report.
        val skipAttachmentUpload = ConfigSettingProvider.getConfig().disableAdReportAttachmentUpload &&
            !FlipboardManager.instance.isDevBuild()
        // Both IDs are required. Without either one, a non-fatal error is logged and no request is
        // made.
        if (queryId != null && requestId != null) {
            observeOnMainThread(
                subscribeOnBackground(
                    FlipboardManager.instance.flapClient.flapService.reportAd(
                        queryId,
                        requestId,
                        actionTaken.name,
                        !skipAttachmentUpload,
                        reportSubmission.wrapper
                    )
                )
            )
                .doOnNext { response ->
                    log.info("Successfully reported ad %s", reportSubmission.toString())
                    val presignedUrl = response.presignedUrl
                    // The payload upload has to follow a successful report because the presigned
                    // URL only comes back in the report response.
                    if (presignedUrl != null && !skipAttachmentUpload) {
                        sendAdPayload(presignedUrl, imageContainer, feedItem, reportSubmission, actionTaken)
                    }
                }
                .doOnError { reportException(it, "Error reporting ad") }
                .subscribe(SimpleObserver())
        } else {
            logNonFatal(RuntimeException("No queryId To report ad with"))
        }
        showMessage(
            imageContainer,
            activity,
            R.string.report_ad_sent,
            null
        )
    }

    /**
     * Shows an action sheet of five report reasons. Picking one opens a confirmation dialog, and
     * confirming sends the report, records the type on the exit event and dismisses the sheet.
     * Enter and exit usage events bracket the flow, and the exit event carries success 1 only when
     * a report was confirmed.
     */
    fun showReportAdDialog(
        activity: FlipboardActivity,
        section: Section?,
        ad: FeedItem,
        contentView: View
    ) {
        // Created now but submitted from the sheet's dismiss listener, so it can still collect the
        // method and success values set later.
        val exitEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.general)
        exitEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.report_ad)
        ad.adHolder?.ad?.queryId?.let {
            exitEvent.set(UsageEvent.CommonEventData.item_id, it)
        }
        val sheet = ActionSheet.create(activity)
        // Captured by the lambdas: it is set only on confirmation and read when the sheet is
        // dismissed.
        var typeSelected = false
        // Asks for confirmation before reporting the ad with the chosen type
        val onTypeSelected: (ReportAdType) -> Unit = {
            setDialogTitle(MaterialAlertDialogBuilder(activity), R.string.report_ad_confirm_title)
                .setNegativeButton(R.string.cancel_button) { _, _ -> sheet.dismiss() }
                .setPositiveButton(R.string.report_button) { _, _ ->
                    sendAdReport(activity, section, ad, it, contentView)
                    exitEvent.set(UsageEvent.CommonEventData.method, it.name)
                    // Set before the sheet is dismissed so the dismiss listener reads true when it
                    // submits the exit event.
                    typeSelected = true
                    sheet.dismiss()
                }
                .show()
        }
        sheet.setHeader(R.string.report_ad_title)
        // dismissOnClick is false so the sheet stays open behind the confirmation dialog. Both of
        // that dialog's buttons then dismiss the sheet themselves.
        sheet.addAction(R.string.report_ad_reason_deceptive, dismissOnClick = false) {
            onTypeSelected(ReportAdType.deceptive)
        }
        sheet.addAction(R.string.report_ad_reason_broken, dismissOnClick = false) {
            onTypeSelected(ReportAdType.broken)
        }
        sheet.addAction(R.string.report_ad_reason_irrelevant, dismissOnClick = false) {
            onTypeSelected(ReportAdType.irrelevant)
        }
        sheet.addAction(R.string.report_ad_reason_inappropriate, dismissOnClick = false) {
            onTypeSelected(ReportAdType.inappropriate)
        }
        sheet.addAction(R.string.report_ad_reason_fake, dismissOnClick = false) {
            onTypeSelected(ReportAdType.fake)
        }
        sheet.setOnDismissListener {
            // Runs on every dismissal, whether by cancel, confirm or any other way, and submits
            // the exit event with the current flag.
            submitExitEvent(exitEvent, typeSelected)
        }
        sheet.show()
        // Submitted right after the sheet is shown, with the same type and item id as the exit
        // event.
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general).apply {
            set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.report_ad)
            ad.adHolder?.ad?.queryId?.let {
                set(UsageEvent.CommonEventData.item_id, it)
            }
        }.submit()
    }

    private fun submitExitEvent(exitEvent: UsageEvent, typeSelected: Boolean) {
        // Success is 1 only when a report type was confirmed, otherwise 0.
        exitEvent.set(UsageEvent.CommonEventData.success, if (typeSelected) 1 else 0)
        exitEvent.submit()
    }

    /**
     * Fires tracking urls for tracking from ad server.
     *
     * @param trackingUrls the list of tracking urls.
     */
    private fun fireTrackingUrls(trackingUrls: List<String>?) {
        if (trackingUrls != null) {
            AdService.fireUrls(trackingUrls)
        }
    }

    /**
     * Tracks pause event.
     *
     * @param metricValues the metric values to track.
     * @param adInfo       the ad to track.
     */
    @JvmStatic
    @Synchronized
    fun firePauseTracking(
        metricValues: AdMetricValues?,
        adInfo: Ad?,
        trackingUrls: List<Tracking>?,
        canPlaceVideoAd: Boolean
    ) {
        // Synchronized on the AdHelper object, so this method never runs at the same time as the
        // other synchronized tracking methods.
        AdService.trackMetric(
            metricValues?.pause,
            adInfo,
            true,
            canPlaceVideoAd
        )
        // Only the first tracking entry that has pause URLs is used; pause URLs in later entries
        // are ignored.
        val pauseUrl = trackingUrls?.firstOrNull { it.pause != null }
        fireTrackingUrls(pauseUrl?.pause)
    }

    /**
     * Tracks progress event.
     *
     * @param percentProgress the percentage of playback.
     * @param metricValues    the metric values to track.
     */
    @JvmStatic
    @JvmOverloads
    @Synchronized
    fun trackPlaybackProgress(
        item: FeedItem? = null,
        percentProgress: Int,
        metricValues: AdMetricValues?,
        sessionAd: MediaAdSession? = null,
        timeSeconds: Float = 0f,
        volumeContext: Context? = null,
        trackingUrls: List<Tracking>?,
        firedQuartileMetrics: BooleanArray,
        canPlaceVideoAd: Boolean,
        isTablet: Boolean,
        persistentVideoSeen: Boolean = false
    ) {
        // Values outside 0..100 are logged as non-fatal and dropped. A value of 100 maps to
        // quarter 4, the completion event, so firedQuartileMetrics needs at least five entries.
        if (percentProgress !in 0..100) {
            logNonFatal(IllegalStateException("Position percentage is wrong $percentProgress"))
            return
        }

        // Quarters reached so far, from the current one down to the last one already fired
        val quarters = (percentProgress / 25 downTo 0).takeWhile { !firedQuartileMetrics[it] }
        // With metricValues null nothing is marked as fired, so a later call that has metrics
        // still fires those quarters.
        quarters.forEach { quarter: Int ->
            metricValues?.let {
                // Marked before the events are sent so each quarter fires at most once per array;
                // firing it again needs a fresh array.
                firedQuartileMetrics[quarter] = true
                AdService.trackPosition(
                    it.getImpressionForPosition(quarter),
                    null,
                    false,
                    canPlaceVideoAd,
                    isTablet
                )
                // With null trackingUrls only the position impression is sent. URL, session, flint
                // and analytics events for the quarter are all skipped.
                if (trackingUrls != null) {
                    when (quarter) {
                        0 -> { // start
                            val startUrl = trackingUrls.firstOrNull { it.start != null }
                            fireTrackingUrls(startUrl?.start)
                            // Volume falls back to 0 when no context is given.
                            val deviceVolume = volumeContext?.let { getDeviceVolume(it) } ?: 0f
                            // Session calls are posted to the main thread rather than made on the
                            // calling thread, here and for every quarter below.
                            FlipboardManager.instance.runOnMainThreadFunction {
                                sessionAd?.startMedia(timeSeconds, deviceVolume)
                            }
                            // Flint ad trackers
                            item?.flintAd?.apply {
                                // Impression URLs combine the flint ad's own list with the item's
                                // VAST impressions; either source may be absent.
                                val urls = mutableListOf<String>().apply {
                                    impression_tracking_urls?.let { addAll(it) }
                                    item.vast?.ad?.impression?.let { addAll(it) }
                                }
                                AdService.trackEvent(
                                    impressionValue,
                                    AdService.EventType.IMPRESSION,
                                    urls,
                                    isTablet,
                                    this,
                                    null
                                )

                                // The session impression is reported only for items that carry a
                                // flint ad.
                                FlipboardManager.instance.runOnMainThreadFunction { sessionAd?.trackImpression() }
                            }
                            if (persistentVideoSeen) {
                                FlipboardManager.instance.analytics.log("see_persistent_video_ad", null)
                            }
                            FlipboardManager.instance.analytics.log("playback_percent_0", null)
                        }
                        1 -> {
                            val firstQuartileUrl = trackingUrls.firstOrNull { it.firstQuartile != null }
                            fireTrackingUrls(firstQuartileUrl?.firstQuartile)
                            FlipboardManager.instance.runOnMainThreadFunction { sessionAd?.reportFirstQuartile() }
                            FlipboardManager.instance.analytics.log("playback_percent_25", null)
                        }
                        2 -> {
                            val midPointUrl = trackingUrls.firstOrNull { it.midpoint != null }
                            fireTrackingUrls(midPointUrl?.midpoint)
                            FlipboardManager.instance.runOnMainThreadFunction { sessionAd?.reportMidpoint() }
                            FlipboardManager.instance.analytics.log("playback_percent_50", null)
                        }
                        3 -> {
                            val thirdQuartileUrl = trackingUrls.firstOrNull { it.thirdQuartile != null }
                            fireTrackingUrls(thirdQuartileUrl?.thirdQuartile)
                            FlipboardManager.instance.runOnMainThreadFunction { sessionAd?.reportThirdQuartile() }
                            FlipboardManager.instance.analytics.log("playback_percent_75", null)
                        }
                        4 -> { // end
                            val completeUrl = trackingUrls.firstOrNull { it.complete != null }
                            fireTrackingUrls(completeUrl?.complete)
                            FlipboardManager.instance.runOnMainThreadFunction { sessionAd?.completeMedia() }
                            FlipboardManager.instance.analytics.log("playback_percent_100", null)
                            if (persistentVideoSeen) {
                                FlipboardManager.instance.analytics.log("persistent_video_ad_completed", null)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Tracks rewind event.
     *
     * @param metricValues the metric values to track.
     * @param adInfo       the ad to track.
     */
    @JvmStatic
    @Synchronized
    fun trackRewind(
        metricValues: AdMetricValues?,
        adInfo: Ad?,
        canPlaceVideoAd: Boolean
    ) {
        // Only the rewind metric is reported; no tracking URLs are fired for rewinds.
        AdService.trackMetric(
            metricValues?.rewind,
            adInfo,
            true,
            canPlaceVideoAd
        )
    }

    @Synchronized
    fun trackTapToExpand(
        metricValues: AdMetricValues?,
        adInfo: Ad?,
        sessionAd: MediaAdSession? = null,
        trackingUrls: List<Tracking>? = null,
        canPlaceVideoAd: Boolean
    ) {
        AdService.trackMetric(
            metricValues?.tap_to_expand,
            adInfo,
            true,
            canPlaceVideoAd
        )

        // Called on the current thread, unlike progress tracking, which posts session calls to the
        // main thread.
        sessionAd?.expandMedia()
        val fullscreenUrl = trackingUrls?.firstOrNull { it.fullscreen != null }
        // Only the first tracking entry that has fullscreen URLs is fired.
        fireTrackingUrls(fullscreenUrl?.fullscreen)
    }

    @JvmStatic
    fun getFlippingAdInsertionRange(): Int {
        // A debug preference above -1 wins over config. Otherwise the config value is clamped to
        // at least 1. For example, an override of "0" returns 0 and bypasses the clamp, while a
        // config value of 0 returns 1.
        val override =
            GlobalPrefs.debugPrefs().getString("pref_key_ad_insertion_range_override_flipping", "-1")
        val overrideInt = if (override != null) Integer.parseInt(override) else -1
        if (overrideInt > -1) return overrideInt
        return ConfigSettingProvider.getConfig().adInsertionRange.coerceAtLeast(1)
    }

    @JvmStatic
    fun getNglAdInsertionRange(): Int {
        // Same override rule as the flipping range, using the NGL preference key and config field.
        val override =
            GlobalPrefs.debugPrefs().getString("pref_key_ad_insertion_range_override_ngl", "-1")
        val overrideInt = if (override != null) Integer.parseInt(override) else -1
        if (overrideInt > -1) return overrideInt
        return ConfigSettingProvider.getConfig().adInsertionRangeNGL.coerceAtLeast(1)
    }

    @JvmStatic
    fun getFlippingAdPrep(): Int {
        // Same override rule, but the config value is returned unclamped, so a 0 or negative value
        // passes through.
        val override =
            GlobalPrefs.debugPrefs().getString("pref_key_ad_prep_override_flipping", "-1")
        val overrideInt = if (override != null) Integer.parseInt(override) else -1
        if (overrideInt > -1) return overrideInt
        return ConfigSettingProvider.getConfig().adPrep
    }

    fun getNglAdPrep(): Int {
        // Mirrors getFlippingAdPrep with the NGL key and field, and is not @JvmStatic.
        val override = GlobalPrefs.debugPrefs()
            .getString("pref_key_ad_prep_override_ngl", "-1")
        val overrideInt = if (override != null) Integer.parseInt(override) else -1
        if (overrideInt > -1) return overrideInt
        return ConfigSettingProvider.getConfig().adPrepNGL
    }

    /**
     * Building a map of parameters for ad requests from the user state, locale, etc.
     *
     * @param isScrolling If the user is actively scrolling a list, this is set to true. Set to false if not scrolling
     * @param adUnit Container object for ad unit configuration
     * @return Parameters to include with ad requests
     */
    @JvmStatic
    fun buildAdRequestParams(
        isScrolling: Boolean,
        fromBriefing: Boolean,
        adPosition: Int,
        canPlaceVideo: Boolean,
        adUnit: AdUnit?,
        brandSafetyTargetingKeys: BrandSafetyTargetingKeys?,
        flintWinAd: Ad? = null,
        limitAdTrackingValue: String? = null
    ): Map<String, Any> {
        // Include additional parameters from the ad unit
        val adParams: MutableMap<String, Any> = adUnit?.kvs?.toMutableMap() ?: mutableMapOf()

        // Set whether we're in NGL mode
        adParams["ngl"] = if (isScrolling) "1" else "0"

        // Left out entirely when null rather than sent empty. Keys set from here on overwrite any
        // ad unit key-value with the same name, because the copy was made first.
        if (limitAdTrackingValue != null) {
            adParams["limit_ad_tracking"] = limitAdTrackingValue
        }

        // Set ad postion
        adParams["ad_position"] = adPosition

        // Let the server know if we can show video ads
        val canAutoPlayVideo =
            AdManager.isVideoAdsEnabled() && DeviceUtil.isAutoplayAllowed() && canPlaceVideo
        // Autoplay needs video ads enabled, device autoplay allowed and the caller's
        // canPlaceVideo. The same flag gates FLCPM for VAST ads below.
        adParams["autoplay_video_ok"] = if (canAutoPlayVideo) "1" else "0"

        // Bidding fields are added only when a winning flint ad is passed.
        flintWinAd?.let { ad ->
            ad.flcpm?.let { flcpm ->
                val adLog = AdService.log
                // The tag is the bare tag for the main logger; any other logger gets its name
                // appended.
                if (adLog.isEnabled) {
                    Log.d(
                        if (adLog === Logger.main) Logger.tag else Logger.tag + ": " + adLog.name,
                        "flint header bidding: flcpm $flcpm ad_type ${ad.ad_type} sub_type ${ad.sub_type} "
                    )
                }
                // FLCPM is always sent for non-VAST ads, and for VAST ads only when autoplay is
                // allowed. A debug override replaces the ad's value when it is set.
                if (!ad.isVast || canAutoPlayVideo) {
                    val alternativeFlcpm = DebugAdOverrides.getFlcpmOverride()
                    adParams["FLCPM"] = alternativeFlcpm ?: flcpm
                }
            }
            ad.flint_bidder?.let {
                adParams["flint_bidder"] = it
            }
            ad.flint_ad_id?.let {
                adParams["flint_ad_id"] = it
            }
        }

        // shouldApplyBrandSafety returns false whenever fromBriefing is true, so briefing requests
        // never get brand_safety=1.
        if (shouldApplyBrandSafety(fromBriefing)) {
            adParams["brand_safety"] = "1"
        }

        // Empty collections are left out rather than sent as empty lists.
        brandSafetyTargetingKeys?.let {
            if (it.tags.isNotEmpty()) adParams["brand_safety_tags"] = it.tags
            if (it.keywords.isNotEmpty()) adParams["keywords"] = it.keywords
            if (it.adjacentTopics.isNotEmpty()) adParams["adjacent_topics"] = it.adjacentTopics
            if (it.contentUrls.isNotEmpty()) adParams["content_urls"] = it.contentUrls
            it.firstContentUrl?.let { firstContentUrl ->
                adParams["turl"] = firstContentUrl
            }
            it.firstUrlClean?.let { firstUrlClean ->
                adParams["isFirstAdjacentItemClean"] = if (firstUrlClean) "1" else "0"
            }
        }

        // Connection type
        adParams["connection"] = FlipboardManager.instance.networkManager.connectionType

        adParams["experiments"] = ExperimentsManager.activeExperiments()

        // Bundle status and promotion appear only when present; no "0" value is ever sent for
        // them.
        if (isBundledInstall(FlipboardManager.instance.appContext)) {
            adParams["bundle_status"] = "1"
        }

        val promotionId = GlobalPrefs.sharedPrefs().getString("install_promotion_id", null)
        if (promotionId != null) {
            adParams["promotion"] = promotionId
        }

        // Add US_PRIVACY
        val usPrivacy = ConsentManager.getUsPrivacyString()
        // The consent string is added only when one is available.
        if (usPrivacy != null) {
            adParams["us_privacy"] = usPrivacy
        }

        // Location and email are sent only as presence flags, never as their values.
        adParams["has_location"] = if (LocationHelper.getLastKnownLocation() == null) "0" else "1"
        adParams["has_email"] = if (FlipboardManager.instance.user.hasEmail()) "1" else "0"
        adParams["has_verified_email"] = if (FlipboardManager.instance.user.hasVerifiedEmail()) "1" else "0"

        return adParams
    }

    /**
     * The cache is read when this method is called, but the lookup runs inside map at
     * subscription, on the subscribing thread. getAdvertisingIdInfo is a blocking call that the
     * library rejects on the main thread, so this should be subscribed on a background scheduler.
     */
    fun observeLimitAdTracking(context: Context): Observable<Boolean> {
        return Observable.just(limitAdTracking).map {
            // Looks up only when nothing is cached and fewer than 3 failures have happened. After
            // three failures, every later call returns false without trying.
            if (!it.isPresent && playServicesFailures < 3) {
                try {
                    val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
                    limitAdTracking = Optional.of(adInfo.isLimitAdTrackingEnabled)
                } catch (e: Exception) {
                    // Any exception counts as a failure and makes this emission false.
                    playServicesFailures++
                    val defaultLog = Logger.defaultLogger
                    if (defaultLog.isEnabled) {
                        Log.d(
                            if (defaultLog === Logger.main) Logger.tag else Logger.tag + ": " + defaultLog.name,
                            "Play Services not available"
                        )
                    }
                    limitAdTracking = Optional.empty()
                    return@map false
                }
                // A successful lookup is cached, so later calls skip the lookup and return the
                // stored flag.
                return@map limitAdTracking.get()
            }
            it.orElse(false)
        }
    }

    fun isAdReportButtonEnabled(): Boolean {
        // The report button is shown unless config turns it off.
        return !ConfigSettingProvider.getConfig().disableAdReportButton
    }

    @JvmStatic
    fun shouldApplyBrandSafety(fromBriefing: Boolean = false): Boolean {
        // Compares both the language and the country of the default locale with those of
        // Locale.US. For example, en-GB or es-US gives false.
        val isHomeCurated = Locale.getDefault()
            .language == Locale.US.language && Locale.getDefault().country == Locale.US.country
        // All four conditions must hold. Because && short-circuits after !fromBriefing,
        // isVersionAtMost is only reached with fromBriefing false, so it always compares against
        // the "4.3.4" code.
        return !FlipboardManager.instance.shouldSkipBrandSafety() && !fromBriefing && isHomeCurated && isVersionAtMost(
            FlipboardSettings.getSettings().adBrandSafetyMinAppVersion,
            fromBriefing
        )
    }

    /**
     * Returns true when checkVersion's code is at most the code of a fixed version, "3.3.8" for
     * briefing and "4.3.4" otherwise. A null version gives false.
     */
    fun isVersionAtMost(checkVersion: String?, fromBriefing: Boolean): Boolean {
        return if (checkVersion == null) {
            false
        } else {
            FlipboardManager.instance.getVersionCode(checkVersion) <= FlipboardManager.instance
                .getVersionCode(if (fromBriefing) "3.3.8" else "4.3.4")
        }
    }

    /**
     * Joins entries as key=value with "&" and turns collections into comma-separated lists; no
     * encoding is applied. For example, {ngl=1, keywords=[a, b]} gives ngl=1&keywords=a,b.
     */
    fun Map<String, Any>.toQueryString(): String {
        return entries.joinToString("&") {
            "${it.key}=${
                if (it.value is Collection<*>) (it.value as Collection<*>).joinToString(",") else it.value
            }"
        }
    }
}
