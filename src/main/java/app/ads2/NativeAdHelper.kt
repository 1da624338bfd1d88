/*
 * Loads one ad slot through the Google Mobile Ads SDK. The main path is a unified AdLoader request
 * that can be filled by a native ad, one of several custom format templates or a banner; when the
 * native version gate fails, a banner-only AdManagerAdView request is used instead. Each request
 * reports into its own serialized ReplaySubject: the winning callback writes into the shared
 * AdService.AdHolder and its Ad, then calls onNext and onComplete, or the subject fails, and
 * callers see it through a configured timeout. Most callbacks link holder and items with
 * prepareAdItem before emitting. requestDfpAds chains several Ads so each is tried only after the
 * previous one fails, and it ends in a no-ad holder. An Amazon bid request is also exposed as an
 * Observable of targeting values.
 */
package app.ads2

import android.util.Log
import app.ads.AdConfig
import app.config2.ConsentManager
import app.events.DefaultObserver
import app.rx.asAdObservable
import extensions.isNotNullOrEmpty
import extensions.observeOnMain
import extensions.subscribeOnIo
import app.rx.toAdObservable
import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdSize
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.formats.AdManagerAdViewOptions
import com.google.android.gms.ads.formats.OnAdManagerAdViewLoadedListener
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import flipboard.gui.board.AdHelper
import flipboard.gui.board.BrandSafetyTargetingKeys
import flipboard.gui.section.item.PublisherAdItemView
import flipboard.model.Ad
import flipboard.model.AdHints
import flipboard.model.AdUnit
import flipboard.model.DfpAdSize
import flipboard.model.FeedItem
import flipboard.model.FeedItem.GroupRenderHints as FeedItemRenderHints
import flipboard.model.Image
import flipboard.model.ads.AdSize
import flipboard.service.AdService
import flipboard.service.AdService2
import flipboard.service.ConfigSettingStore
import flipboard.service.DebugAdOverrides
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardSettings
import flipboard.service.Section
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.subjects.ReplaySubject
import io.reactivex.subjects.Subject

/**
 * Holds only constants. Each request creates its own subject, loader and listeners, so separate
 * calls share no mutable state kept in this object.
 */
object NativeAdHelper {
    /**
     * Asset names passed to getText on custom format ads. LINE_ITEM_ID, FILTER, LANG and
     * BRAND_SAFETY_VALUE are read by more than one template handler.
     */
    private const val LINE_ITEM_ID = "LineItemID"
    private const val CREATIVE = "CeltraTag"
    private const val BRAND_SAFETY_VALUE = "brand_safety"
    /**
     * brandSafetyAd is true only when the brand safety asset's text equals this value exactly. A
     * missing asset or any other text gives false.
     */
    private const val BRAND_SAFETY_ENABLED_VAL = "1"
    /**
     * Custom format IDs passed to forCustomFormatAd. The SDK sends a loaded ad to the handler
     * registered under its format ID.
     */
    private const val FSA_UNIT_ID = "11865507"
    private const val PRO_STORYBOARD_UNIT_ID = "11917292"
    private const val PRO_STORYBOARD = "StoryBoard"
    private const val PRO_STORYBOARD_UNITS_ID = "FSAUnitsID"
    private const val PRO_PROFILE_ID = "ProfileID"
    private const val FILTER = "Filter"
    private const val LANG = "Lang"

    /**
     * Sends one Amazon TAM bid for a 300x250 slot and reports the outcome on the emitter. On
     * success it emits the response's default display request custom parameters as one map and
     * then completes. On failure it emits an IOException carrying the SDK message. Nothing is
     * emitted until the SDK calls back.
     */
    private fun requestAmazonBid(observableEmitter: ObservableEmitter<Map<String, Any>>) {
        val request = DTBAdRequest().apply {
            // The US privacy string is added as custom targeting only when ConsentManager has one.
            // When it is null, the bid goes out without it.
            ConsentManager.usPrivacyString?.let { usPrivacy ->
                putCustomTarget("us_privacy", usPrivacy)
            }
            // The slot ID sent with the size depends on the manager instance's isBranchEnabled
            // flag. Both choices use the same 300x250 dimensions.
            setSizes(
                    DTBAdSize(
                            300,
                            250,
                            if (FlipboardManager.instance.isBranchEnabled)
                                "YOUR_AMAZON_TAM_SLOT_UUID_BRANCH"
                            else "YOUR_AMAZON_TAM_SLOT_UUID"
                    )
            )
        }
        request.loadAd(object : DTBAdCallback {
            override fun onSuccess(dtbAdResponse: DTBAdResponse) {
                observableEmitter.onNext(dtbAdResponse.defaultDisplayAdsRequestCustomParams)
                observableEmitter.onComplete()
            }

            override fun onFailure(adError: AdError) {
                observableEmitter.onError(IOException(adError.message))
            }
        })
    }


    /**
     * Attaches a custom format ad template that is associated with FSA as a native ad option.
     *
     */
    private fun AdLoader.Builder.addLineItemTemplate(
            adHolder: AdService.AdHolder,
            adObservable: Subject<AdService.AdHolder>
    ) = forCustomFormatAd(FSA_UNIT_ID, {
        // The first lambda receives the loaded custom format ad. The second receives clicks
        // together with the name of the clicked asset.
        onLineItemTemplateLoaded(adHolder, adObservable, it)
    }) { itemObject, lineItemId ->
        logLineItemClick(itemObject, lineItemId)
    }

    /**
     * Links a filled holder and its ad item both ways, wrapping plain content as an ad item, so
     * the feed can show the ad. Used for ads that were filled without a GAM request.
     */
    @JvmStatic
    fun attachAdHolder(adHolder: AdService.AdHolder) = prepareAdItem(adHolder)

    /**
     * Links the holder to its item, and for a group to each child item, so code holding any of
     * them can reach the holder. A single item that is not flagged isVideoAd, isMraidAd or
     * isMraidAdx is replaced in the Ad by a native-ad wrapper from wrapContentAsAd. Groups are
     * never wrapped. An Ad with no item is left untouched.
     */
    private fun prepareAdItem(contentHolder: AdService.AdHolder) {
        contentHolder.ad.item?.let { adItem ->
            adItem.adHolder = contentHolder
            if (adItem.isGroup) {
                adItem.items?.forEach { item ->
                    item.adHolder = contentHolder
                }
            } else {
                if (!adItem.isVideoAd && !adItem.isMraidAd && !adItem.isMraidAdx) {
                    contentHolder.ad.item = wrapContentAsAd(adItem, contentHolder)
                }
            }
        }
    }

    /**
     * Turns the shared holder into a 1x1 MRAID ad that runs the template's creative script, stores
     * the sanitized line item ID and sets the brand safety flag. prepareAdItem runs before onNext,
     * so subscribers receive the holder already linked. onComplete then ends the stream with this
     * single result.
     */
    private fun onLineItemTemplateLoaded(
            adHolder: AdService.AdHolder,
            adObservable: Subject<AdService.AdHolder>,
            nativeCustomTemplateAd: NativeCustomFormatAd
    ) {
        val log = AdService.log
        if (log.isEnabled) {
            // The log tag is Logger.tag for the main logger and "tag: name" for any other logger.
            // Every log call in this object uses the same pattern.
            Log.d(if (log == Logger.MAIN) Logger.tag else Logger.tag + ": " + log.name,
                    "DFP unified request FSA custom template ad loaded")
        }
        // An absent, blank or "_" line item ID is stored as null rather than as text.
        val lineItemId = nativeCustomTemplateAd.getText(LINE_ITEM_ID)?.toString()?.sanitize()
        adHolder.ad.apply {
            ad_type = "standard"
            this.lineItemId = lineItemId
            item.apply {
                dfpNativeCustomTemplateAd = nativeCustomTemplateAd
                script = nativeCustomTemplateAd.getText(CREATIVE).toString()
                brandSafetyAd = nativeCustomTemplateAd.getText(BRAND_SAFETY_VALUE)
                        ?.toString() == BRAND_SAFETY_ENABLED_VAL
                type = "mraid"
                // 1x1 matches the entry that getDfpBannerSizes adds for full-page ads. This
                // template is only registered when that size is requested.
                size = AdSize(1, 1)
            }
        }
        //update UI and track impression
        prepareAdItem(adHolder)
        adObservable.onNext(adHolder)
        adObservable.onComplete()
    }

    /**
     * Maps "_" and blank text to null and keeps anything else unchanged. Example: "_" and "  "
     * become null, while "1234" stays "1234".
     */
    private fun String.sanitize() = if (this == "_" || isBlank()) null else this

    /**
     * Click listener for this template. It only logs the clicked asset name when logging is on and
     * does no tracking of its own.
     */
    private fun logLineItemClick(
            nativeCustomTemplateAd: NativeCustomFormatAd,
            clickedTemplateText: String
    ) {
        val log = AdService.log
        if (log.isEnabled) {
            Log.d(if (log == Logger.MAIN) Logger.tag else Logger.tag + ": " + log.name,
                    "DFP tap on custom template, label: $clickedTemplateText")
        }
    }

    /**
     * Attaches the header bidding custom format ad template as a native ad option.
     *
     */
    private fun AdLoader.Builder.addFlintWinTemplate(
            adObservable: Subject<AdService.AdHolder>,
            flintWinAd: Ad
    ) = forCustomFormatAd("11863818", {
        onFlintWinTemplateLoaded(flintWinAd, adObservable, it)
    }) { itemObject, lineItemId ->
        logFlintWinClick(itemObject, lineItemId)
    }

    /**
     * Serves flintWinAd rather than the holder of the unified request. The loaded template is
     * stored on its item, and a new AdService.AdHolder is built around it, linked with
     * prepareAdItem and emitted as the request's only result.
     */
    private fun onFlintWinTemplateLoaded(
            flintWinAd: Ad,
            adObservable: Subject<AdService.AdHolder>,
            nativeCustomTemplateAd: NativeCustomFormatAd
    ) {
        val log = AdService.log
        if (log.isEnabled)
            Log.d(if (log == Logger.MAIN) Logger.tag else Logger.tag + ": " + log.name,
                    "DFP unified request header bidding ad loaded ${nativeCustomTemplateAd.getText("Hide")}")
        flintWinAd.item.apply { dfpNativeCustomTemplateAd = nativeCustomTemplateAd }
        AdService.AdHolder(flintWinAd).apply {
            prepareAdItem(this)
            adObservable.onNext(this)
            adObservable.onComplete()
        }
    }

    private fun logFlintWinClick(
            nativeCustomTemplateAd: NativeCustomFormatAd,
            clickedTemplateText: String
    ) {
        val log = AdService.log
        if (log.isEnabled)
            Log.d(if (log == Logger.MAIN) Logger.tag else Logger.tag + ": " + log.name,
                    "DFP tap on custom template, label: $clickedTemplateText")
    }

    /**
     * Attaches a custom format ad template as a native ad option
     *
     */
    private fun AdLoader.Builder.addCustomTemplate(
            adHolder: AdService.AdHolder,
            adObservable: Subject<AdService.AdHolder>
    ) = forCustomFormatAd("11778778", {
        onCustomTemplateLoaded(adHolder, adObservable, it)
    }) { itemObject, clickedTemplateText ->
        logCustomTemplateClick(itemObject, clickedTemplateText)
    }

    /**
     * Replaces the holder's item with the wrapper and content pair from buildCustomFeedItem and
     * records the line item ID. No prepareAdItem call is made here, because buildCustomFeedItem
     * already sets adHolder on both items.
     */
    private fun onCustomTemplateLoaded(
            adHolder: AdService.AdHolder,
            adObservable: Subject<AdService.AdHolder>,
            nativeCustomTemplateAd: NativeCustomFormatAd
    ) {
        val log = AdService.log
        if (log.isEnabled)
            Log.d(if (log == Logger.MAIN) Logger.tag else Logger.tag + ": " + log.name,
                    "DFP unified request custom template ad loaded")
        val lineItemId = nativeCustomTemplateAd.getText(LINE_ITEM_ID)?.toString()?.sanitize()
        adHolder.ad.item = buildCustomFeedItem(nativeCustomTemplateAd, adHolder)
        adHolder.ad.lineItemId = lineItemId
        adObservable.onNext(adHolder)
        adObservable.onComplete()
    }

    private fun logCustomTemplateClick(
            nativeCustomTemplateAd: NativeCustomFormatAd,
            clickedTemplateText: String
    ) {
        val log = AdService.log
        if (log.isEnabled) {
            Log.d(if (log == Logger.MAIN) Logger.tag else Logger.tag + ": " + log.name,
                    "DFP tap on custom template, label: $clickedTemplateText")
        }
    }

    /**
     * Attaches a promoted collection custom format ad template as a native ad option
     *
     */
    private fun AdLoader.Builder.addPromotedCollectionTemplate(
            adHolder: AdService.AdHolder,
            adObservable: Subject<AdService.AdHolder>,
            pageWidthDp: Int,
            pageHeightDp: Int
    ) = forCustomFormatAd("11863184", {
        onPromotedCollectionLoaded(adObservable, adHolder, pageWidthDp, pageHeightDp, it)
    }) { itemObject, clickedTemplateText ->
        logCollectionClick(itemObject, clickedTemplateText)
    }

    /**
     * Needs a second fetch before it can emit. The template supplies the collection ID plus line
     * item, filter and language, and AdService2.fetchPromotedCollection returns the items. Only
     * then is a new group FeedItem built, sized to the page and placed on the holder. A missing
     * collection ID fails the stream at once with IllegalStateException, and a fetch error is
     * forwarded to the subject.
     */
    private fun onPromotedCollectionLoaded(
            adObservable: Subject<AdService.AdHolder>,
            adHolder: AdService.AdHolder,
            pageWidthDp: Int,
            pageHeightDp: Int,
            nativeCustomTemplateAd: NativeCustomFormatAd
    ) {
        val log = AdService.log
        if (log.isEnabled)
            Log.d(if (log == Logger.MAIN) Logger.tag else Logger.tag + ": " + log.name,
                    "DFP promoted collection ad loaded")
        // This FSA unit ID becomes the dfp_unit_id of the collection item built below.
        val fsaUnitId = nativeCustomTemplateAd.getText("FSAUnitID")?.toString()?.sanitize()
        val promotedCollectionId =
                nativeCustomTemplateAd.getText("collection")?.toString()?.sanitize()
        val collectionLineItemId =
                nativeCustomTemplateAd.getText(LINE_ITEM_ID)?.toString()?.sanitize()
        val filter = nativeCustomTemplateAd.getText(FILTER)?.toString()?.sanitize()
        val lang = nativeCustomTemplateAd.getText(LANG)?.toString()?.sanitize()
        if (log.isEnabled)
            Log.d(if (log == Logger.MAIN) Logger.tag else Logger.tag + ": " + log.name,
                    "Promoted Collection data: $promotedCollectionId [Line Item ID]: $collectionLineItemId [filter]: $filter [lang]: $lang")
        // sanitize has already turned "_" and blank text into null, so this single null check
        // covers those cases too.
        if (promotedCollectionId == null) {
            adObservable.onError(IllegalStateException("Invalid Promoted collection"))
        } else {
            // The subscription with DefaultObserver only starts the fetch. Results and errors
            // reach callers through adObservable, from the doOnNext and doOnError steps.
            AdService2.fetchPromotedCollection(promotedCollectionId, collectionLineItemId, filter, lang)
                    .toAdObservable()
                    .doOnNext { items ->
                        val promotedCollection = applyPromotedCollectionFields(FeedItem(), nativeCustomTemplateAd).apply {
                            this.items = items
                            dfp_unit_id = fsaUnitId
                            size = AdSize(pageWidthDp, pageHeightDp)
                        }
                        adHolder.ad.lineItemId = collectionLineItemId
                        adHolder.ad.item = promotedCollection
                        prepareAdItem(adHolder)
                        adObservable.onNext(adHolder)
                        adObservable.onComplete()
                    }
                    .doOnError { adObservable.onError(it) }
                    .subscribe(DefaultObserver())
        }
    }

    private fun logCollectionClick(
            nativeCustomTemplateAd: NativeCustomFormatAd,
            clickedTemplateText: String
    ) {
        val log = AdService.log
        if (log.isEnabled)
            Log.d(if (log == Logger.MAIN) Logger.tag else Logger.tag + ": " + log.name,
                    "DFP tap on custom template, label: $clickedTemplateText")
    }

    /**
     * Attaches a promoted storyboard custom format ad template as a native ad option
     *
     */
    private fun AdLoader.Builder.addPromotedStoryboardTemplate(
            adHolder: AdService.AdHolder,
            adObservable: Subject<AdService.AdHolder>,
            pageWidthDp: Int,
            pageHeightDp: Int
    ) = forCustomFormatAd(PRO_STORYBOARD_UNIT_ID, {
        onPromotedStoryboardLoaded(adObservable, adHolder, pageWidthDp, pageHeightDp, it)
    }) { itemObject, clickedTemplateText ->
        logStoryboardClick(itemObject, clickedTemplateText)
    }

    /**
     * Works like the collection path, but takes the storyboard ID from the PRO_STORYBOARD asset
     * and the unit ID from PRO_STORYBOARD_UNITS_ID. It then decorates only the first fetched item
     * with storyboard sponsor fields.
     */
    private fun onPromotedStoryboardLoaded(
            adObservable: Subject<AdService.AdHolder>,
            adHolder: AdService.AdHolder,
            pageWidthDp: Int,
            pageHeightDp: Int,
            nativeCustomTemplateAd: NativeCustomFormatAd
    ) {
        val log = AdService.log
        if (log.isEnabled)
            Log.d(if (log == Logger.MAIN) Logger.tag else Logger.tag + ": " + log.name,
                    "DFP promoted storyboard ad loaded")
        val unitId = nativeCustomTemplateAd.getText(PRO_STORYBOARD_UNITS_ID)?.toString()?.sanitize()
        val promotedCollectionId = nativeCustomTemplateAd.getText(PRO_STORYBOARD)?.toString()?.sanitize()
        val lineItemId = nativeCustomTemplateAd.getText(LINE_ITEM_ID)?.toString()?.sanitize()
        val filter = nativeCustomTemplateAd.getText(FILTER)?.toString()?.sanitize()
        val lang = nativeCustomTemplateAd.getText(LANG)?.toString()?.sanitize()
        if (log.isEnabled)
            Log.d(if (log == Logger.MAIN) Logger.tag else Logger.tag + ": " + log.name,
                    "Promoted storyboard data: $promotedCollectionId [Line Item ID]: $lineItemId [filter]: $filter [lang]: $lang")
        if (promotedCollectionId.isNullOrBlank()) {
            adObservable.onError(IllegalStateException("Invalid Promoted storyboard"))
        } else {
            // A trailing argument of 1 is passed to fetchPromotedCollection here, and only the
            // first item of the returned list is used.
            AdService2.fetchPromotedCollection(promotedCollectionId, lineItemId, filter, lang, 1)
                    .toAdObservable()
                    .doOnNext { items ->
                        val promotedStoryboard = applyStoryboardCustomFields(items.first(), nativeCustomTemplateAd).apply {
                            dfp_unit_id = unitId
                            size = AdSize(pageWidthDp, pageHeightDp)
                        }
                        adHolder.ad.lineItemId = lineItemId
                        adHolder.ad.item = promotedStoryboard
                        prepareAdItem(adHolder)
                        adObservable.onNext(adHolder)
                        adObservable.onComplete()
                    }
                    .doOnError { adObservable.onError(it) }
                    .subscribe(DefaultObserver())
        }
    }

    private fun logStoryboardClick(
            nativeCustomTemplateAd: NativeCustomFormatAd,
            clickedTemplateText: String
    ) {
        val log = AdService.log
        if (log.isEnabled)
            Log.d(if (log == Logger.MAIN) Logger.tag else Logger.tag + ": " + log.name,
                    "DFP tap on custom template, label: $clickedTemplateText")
    }

    /**
     * Registers the banner format on the unified loader with the given sizes. When a banner wins,
     * the listener marks the Ad as a standard mraid-adx item and records the served size and
     * mediation adapter. It then wraps the view in a PublisherAdItemView bound to the item, links
     * it with prepareAdItem and emits. The builder is returned so calls can be chained.
     */
    private fun AdLoader.Builder.addBannerBuilder(
            supportedAdSizes: List<DfpAdSize>,
            adHolder: AdService.AdHolder,
            section: Section?,
            adObservable: Subject<AdService.AdHolder>,
            fromBriefing: Boolean
    ): AdLoader.Builder {
        val onAdManagerAdViewLoadedListener =
                OnAdManagerAdViewLoadedListener { adManagerAdView ->
                    val log = AdService.log
                    if (log.isEnabled)
                        Log.d(if (log == Logger.MAIN) Logger.tag else Logger.tag + ": " + log.name,
                                "DFP unified request banner ad loaded")
                    adHolder.ad.apply {
                        mediationAdapterClassName =
                                adManagerAdView.responseInfo?.mediationAdapterClassName ?: ""
                        ad_type = "standard"
                        item.type = "mraid-adx"
                        // DfpAdSize takes the height first. A null adSize is recorded as 0 x 0.
                        item.dfp_ad_sizes =
                                listOf(DfpAdSize(adManagerAdView.adSize?.height ?: 0, adManagerAdView.adSize?.width ?: 0))
                    }

                    // The view is built with the application context and bound with a null first
                    // argument. adHolder.adItem keeps the loaded banner view with the holder.
                    val adItemView = PublisherAdItemView(FlipboardManager.instance.appContext).apply {
                        this.fromBriefing = fromBriefing
                        this.publisherAdView = adManagerAdView
                        bind(null, section, adHolder.ad.item)
                    }
                    adHolder.adItem = adItemView
                    prepareAdItem(adHolder)
                    adObservable.onNext(adHolder)
                    adObservable.onComplete()
                }

        forAdManagerAdView(
                onAdManagerAdViewLoadedListener,
                *supportedAdSizes.map {
                    com.google.android.gms.ads.AdSize(it.width, it.height)
                }.toTypedArray()
        )
        // Default AdManagerAdViewOptions are attached. The builder they return is the result of
        // this method.
        return withAdManagerAdViewOptions(AdManagerAdViewOptions.Builder().build())
    }

    /**
     * Registers unified native ads. A loaded NativeAd replaces the holder's item with a native-ad
     * wrapper and its content item, records the mediation adapter (empty when unknown) and
     * completes the stream.
     */
    private fun AdLoader.Builder.addNativeAdBuilder(
            adHolder: AdService.AdHolder,
            adObservable: Subject<AdService.AdHolder>
    ) = forNativeAd { unifiedNativeAd ->
        val log = AdService.log
        if (log.isEnabled) {
            // Whether the media has video only changes the log text, not how the item is built.
            val str = if (unifiedNativeAd.mediaContent?.hasVideoContent() == true) "native video ad" else "native ad"
            Log.d(if (log == Logger.MAIN) Logger.tag else Logger.tag + ": " + log.name,
                    "DFP unified request $str loaded from adapter: ${unifiedNativeAd.responseInfo?.mediationAdapterClassName ?: ""}")
        }
        adHolder.ad.apply {
            mediationAdapterClassName =
                    unifiedNativeAd.responseInfo?.mediationAdapterClassName ?: ""
        }
        adHolder.ad.item = buildNativeFeedItem(unifiedNativeAd, adHolder)
        adObservable.onNext(adHolder)
        adObservable.onComplete()
    }

    /**
     * Builds two items. The content item, of type native-adx, carries the headline, body,
     * advertiser, call to action and first image. The native-ad wrapper points to it through
     * refersTo. Both hold the NativeAd and the holder. The content ID is derived from the
     * NativeAd's hashCode and the wrapper ID from the Ad's ad_id; for example, ad_id 42 gives
     * "ad-42".
     */
    private fun buildNativeFeedItem(unifiedNativeAd: NativeAd, adHolder: AdService.AdHolder) =
            FeedItem().apply {
                id = "synthetic-dfp-native-ad-" + unifiedNativeAd.hashCode()
                type = "native-adx"
                dfpUnifiedNativeAd = unifiedNativeAd
                title = unifiedNativeAd.headline?.sanitize()
                strippedExcerptText = unifiedNativeAd.body?.sanitize()
                authorDisplayName = unifiedNativeAd.advertiser?.sanitize()
                callToActionText = unifiedNativeAd.callToAction?.sanitize()
                // Only the first image is used, and only when it has a URI. Width and height fall
                // back to 0 when the image has no drawable.
                unifiedNativeAd.images.firstOrNull()?.let { platformImage ->
                    platformImage.uri?.let { uri ->
                        Image(uri = uri.toString()).apply {
                            setDrawable(platformImage.drawable)
                            original_width = platformImage.drawable?.intrinsicWidth ?: 0
                            original_height = platformImage.drawable?.intrinsicHeight ?: 0
                        }
                    }?.let { image = it }
                }
                this.adHolder = adHolder
            }.let { contentItem ->
                // The content item is shown through a wrapping native ad item
                FeedItem().apply {
                    type = "native-ad"
                    refersTo = contentItem
                    id = "ad-" + adHolder.ad.ad_id
                }
            }.apply {
                dfpUnifiedNativeAd = unifiedNativeAd
                this.adHolder = adHolder
            }

    /**
     * Builds the same two-level shape as buildNativeFeedItem, but reads each asset by name from
     * the custom format ad. The main image records its drawable's intrinsic size, or 0. The logo
     * becomes authorImage without dimensions.
     */
    private fun buildCustomFeedItem(nativeCustomTemplateAd: NativeCustomFormatAd, adHolder: AdService.AdHolder) =
            FeedItem().apply {
                id = "synthetic-dfp-native-ad-" + nativeCustomTemplateAd.hashCode()
                type = "native-adx"
                dfpNativeCustomTemplateAd = nativeCustomTemplateAd
                title = nativeCustomTemplateAd.getText("headline")?.toString()?.sanitize()
                strippedExcerptText = nativeCustomTemplateAd.getText("body")?.toString()?.sanitize()
                authorDisplayName = nativeCustomTemplateAd.getText("advertiser")?.toString()?.sanitize()
                callToActionText = nativeCustomTemplateAd.getText("call_to_action")?.toString()?.sanitize()
                // click_url is copied as plain text without sanitize, unlike the other text assets
                // here.
                sourceURL = nativeCustomTemplateAd.getText("click_url")?.toString()
                brandSafetyAd = nativeCustomTemplateAd.getText(BRAND_SAFETY_VALUE)?.toString() == BRAND_SAFETY_ENABLED_VAL
                nativeCustomTemplateAd.getImage("image")?.let { platformImage ->
                    image = Image(uri = platformImage.uri.toString()).apply {
                        setDrawable(platformImage.drawable)
                        original_width = platformImage.drawable?.intrinsicWidth ?: 0
                        original_height = platformImage.drawable?.intrinsicHeight ?: 0
                    }
                }
                nativeCustomTemplateAd.getImage("logo")?.let { platformImage ->
                    authorImage = Image(uri = platformImage.uri.toString()).apply {
                        setDrawable(platformImage.drawable)
                    }
                }
                this.adHolder = adHolder
            }.let { contentItem ->
                // The content item is shown through a wrapping native ad item
                FeedItem().apply {
                    type = "native-ad"
                    refersTo = contentItem
                    id = "ad-" + adHolder.ad.ad_id
                }
            }.apply {
                dfpNativeCustomTemplateAd = nativeCustomTemplateAd
                this.adHolder = adHolder
            }

    /**
     * Hides the caret on the content item and returns a native-ad wrapper that points to it. The
     * wrapper also copies its custom format ad.
     */
    private fun wrapContentAsAd(contentItem: FeedItem, adHolder: AdService.AdHolder): FeedItem {
        contentItem.hideCaretIcon = true
        return FeedItem().apply {
            type = "native-ad"
            refersTo = contentItem
            // The wrapper reuses the content item's ID, so the item ID seen in the feed does not
            // change after wrapping.
            id = contentItem.id
            this.adHolder = adHolder
            dfpNativeCustomTemplateAd = contentItem.dfpNativeCustomTemplateAd
        }
    }

    /**
     * Returns the first unit whose type is "dfp" and that has a unit_id, or null when none
     * qualifies. When several match, their order in adHints.units decides.
     */
    @JvmStatic
    fun findDfpAdUnit(adHints: AdHints): AdUnit? {
        return adHints.units.firstOrNull {
            it.type == "dfp" && it.unit_id != null
        }
    }

    /**
     * Copies every targeting entry into the Ad Manager request. Collection values become a list of
     * their toString forms, and any other value becomes a single string. Example: {"tags": [1, 2],
     * "pos": 3} adds tags=["1","2"] and pos="3". A null map adds no targeting.
     */
    private fun buildAdRequest(neighboringUrls: List<String>, targetingKeyValues: Map<String, Any>?): AdManagerAdRequest {
        val gamRequestBuilder = AdManagerAdRequest.Builder()
        (targetingKeyValues ?: mapOf()).also { keyValues ->
            keyValues.entries.forEach { entry ->
                val key = entry.key
                val value = entry.value
                // A collection entry is added as one key with many values, not as one joined
                // string.
                if (value is Collection<*>) {
                    gamRequestBuilder.addCustomTargeting(key, value.map { it.toString() })
                } else {
                    gamRequestBuilder.addCustomTargeting(key, value.toString())
                }
            }
            (keyValues["udid"] as? String)?.also { udidValue ->
                gamRequestBuilder.setPublisherProvidedId(udidValue)
            }
        }

        val log = AdService.log
        if (log.isEnabled)
            Log.d(if (log == Logger.MAIN) Logger.tag else Logger.tag + ": " + log.name,
                    "DFP request info: Targeting key/values: ${(targetingKeyValues ?: mapOf()).entries.joinToString {
                        "${it.key}: ${it.value}"
                    }}")
        log.debug("[GAM Request] Neighboring URLs ${neighboringUrls.joinToString(", ")}")
        // Neighboring content URLs are attached even when the list is empty. The String value
        // under "udid", if any, has already been set as the publisher provided ID.
        gamRequestBuilder.setNeighboringContentUrls(neighboringUrls)
        return gamRequestBuilder.build()
    }

    /**
     * Lists the banner sizes this page can show. Each size is gated by its AdConfig flag and by
     * AdHelper.isVersionAtMost on that size's entry in the briefing or normal config map. The two
     * fixed sizes need the page to be strictly larger in dp than the ad; 1x1 has no size check.
     * Example: a 360x640 dp page with all flags on and gates passing yields 300x250, 300x600 and
     * 1x1. At exactly 300 dp wide, neither fixed size fits. An empty list is a possible result.
     */
    @JvmStatic
    fun getDfpBannerSizes(
            pageWidthDp: Int,
            pageHeightDp: Int,
            adQueryConfig: AdConfig,
            fromBriefing: Boolean
    ): List<DfpAdSize> {
        val configSettingsSnapshot = ConfigSettingStore.getInstance()
        val minAppVersionSnapshot = if (fromBriefing) {
            configSettingsSnapshot.dfpMinAppVersionBannerBriefing
        } else {
            configSettingsSnapshot.dfpMinAppVersionBanner
        }
        // DfpAdSize takes the height first, then the width
        val supportedAdSizes = mutableListOf<DfpAdSize>()
        if (adQueryConfig.enable300x250Ads &&
                pageWidthDp > 300 &&
                pageHeightDp > 250 &&
                AdHelper.isVersionAtMost(minAppVersionSnapshot["300x250"], fromBriefing)) {
            supportedAdSizes.add(DfpAdSize(250, 300))
        }
        if (adQueryConfig.enable300x600Ads &&
                pageWidthDp > 300 &&
                pageHeightDp > 600 &&
                AdHelper.isVersionAtMost(minAppVersionSnapshot["300x600"], fromBriefing)) {
            supportedAdSizes.add(DfpAdSize(600, 300))
        }
        if (adQueryConfig.enableFullPageAds &&
                AdHelper.isVersionAtMost(minAppVersionSnapshot["1x1"], fromBriefing)) {
            supportedAdSizes.add(DfpAdSize(1, 1))
        }
        return supportedAdSizes
    }

    /**
     * Asks the SDK for custom video controls on native video ads. No other native option is
     * changed.
     */
    private fun buildNativeAdOptions(): NativeAdOptions {
        return NativeAdOptions.Builder().apply {
            setVideoOptions(VideoOptions.Builder().apply {
                setCustomControlsRequested(true)
            }.build())
        }.build()
    }

    /** Copies the promoted collection's sponsor fields from [nativeCustomTemplateAd] onto [promotedCollection]. */
    fun applyPromotedFields(promotedCollection: FeedItem, nativeCustomTemplateAd: NativeCustomFormatAd): FeedItem =
            applyPromotedCollectionFields(promotedCollection, nativeCustomTemplateAd)

    /** Copies the promoted storyboard's sponsor fields from [nativeCustomTemplateAd] onto [storyboardItem]. */
    fun applyStoryboardFields(storyboardItem: FeedItem, nativeCustomTemplateAd: NativeCustomFormatAd): FeedItem =
            applyStoryboardCustomFields(storyboardItem, nativeCustomTemplateAd)

    /**
     * Writes sponsor data from the template onto the collection item: advertiser name, PresentedBy
     * text, the profile ID as authorUsername, the brand safety flag and the template itself. A
     * logo sets the header image in groupRenderHints, reusing existing hints or creating new ones.
     * Without a logo the hints are left alone. Returns the same item.
     */
    private fun applyPromotedCollectionFields(
            promotedCollection: FeedItem,
            nativeCustomTemplateAd: NativeCustomFormatAd
    ) = promotedCollection.apply {
        val presentedBy = nativeCustomTemplateAd.getText("PresentedBy")?.toString()?.sanitize()
        val imageUrl = nativeCustomTemplateAd.getImage("logo")

        val advertisername = nativeCustomTemplateAd.getText("advertisername")
                ?.toString()?.sanitize()
        val profileId = nativeCustomTemplateAd.getText(PRO_PROFILE_ID)?.toString()?.sanitize()
        val brandSafetyAd = nativeCustomTemplateAd.getText(BRAND_SAFETY_VALUE)
                ?.toString() == BRAND_SAFETY_ENABLED_VAL
        dfpNativeCustomTemplateAd = nativeCustomTemplateAd
        advertiserName = advertisername
        this.presentedBy = presentedBy
        authorUsername = profileId
        this.brandSafetyAd = brandSafetyAd
        imageUrl?.let { image ->
            val groupHints = groupRenderHints ?: FeedItemRenderHints()
            groupHints.headerImage = Image(uri = image.uri.toString())
            groupRenderHints = groupHints
        }
    }

    /**
     * Returns a cold Observable, so no request is made until subscription. This lets requestDfpAds
     * chain fallbacks without starting them early. On subscribe it looks up the advertising ID
     * holder through subscribeOnIo and switches with observeOnMain. It then runs
     * requestNativeAdWithFallback with a fresh holder for ad, the banner sizes from
     * getDfpBannerSizes and flintWinAd.
     */
    private fun buildAdObservable(
            ad: Ad,
            pageWidthDp: Int,
            pageHeightDp: Int,
            fromBriefing: Boolean,
            canPlaceVideoAd: Boolean,
            isScrolling: Boolean,
            adQueryConfig: AdConfig = AdConfig(),
            neighboringUrls: List<String>,
            section: Section? = null,
            flipmagItem: FeedItem? = null,
            useSectionUnitUId: Boolean = true,
            enableAmazonTam: Boolean = false,
            adPosition: Int = -1,
            flintWinAd: Ad? = null,
            brandSafetyTargetingKeys: BrandSafetyTargetingKeys? = null
    ): Observable<AdService.AdHolder> {
        return Observable.just(0)
                .subscribeOnIo()
                .map { AdvertisingIdFetcher.getValueHolder(FlipboardManager.instance.appContext) }
                .observeOnMain()
                .flatMap { _ ->
                    requestNativeAdWithFallback(
                            AdService.AdHolder(ad),
                            section,
                            fromBriefing,
                            pageWidthDp,
                            pageHeightDp,
                            neighboringUrls,
                            getDfpBannerSizes(pageWidthDp, pageHeightDp, adQueryConfig, fromBriefing),
                            flintWinAd = flintWinAd
                    )
                }
    }

    /**
     * Copies storyboard sponsor data onto the item: sponsor name, presenter, sponsor URL, and the
     * dark and light logo URIs. It also sets two flags that are true only when the sanitized asset
     * text is exactly "1". Returns the same item.
     */
    private fun applyStoryboardCustomFields(
            storyboardItem: FeedItem,
            nativeCustomTemplateAd: NativeCustomFormatAd
    ) = storyboardItem.apply {
        val presentedby = nativeCustomTemplateAd.getText("Presentedby")?.toString()?.sanitize()
        val sponsorurl = nativeCustomTemplateAd.getText("SponsorURL")?.toString()?.sanitize()
        val sponsorname = nativeCustomTemplateAd.getText("SponsorName")?.toString()?.sanitize()
        val logo = nativeCustomTemplateAd.getImage("Logo")?.uri
        val logolightMode = nativeCustomTemplateAd.getImage("logolightmode")?.uri
        val isSponsoredItem = (nativeCustomTemplateAd.getText("Sponsored")
                ?.toString()?.sanitize()) == "1"
        val isSponsoredUrlClickout = (nativeCustomTemplateAd.getText("Sponsorurlclickout")
                ?.toString()?.sanitize()) == "1"
        dfpNativeCustomTemplateAd = nativeCustomTemplateAd
        sponsoredBy = sponsorname
        presentedBy = presentedby
        sponsorUrl = sponsorurl
        sponsoredItemLogoImageUrlDarkMode = logo
        sponsoredItemLogoImageUrlLightMode = logolightMode
        sponsoredByBrand = isSponsoredItem
        sponsoredUrlClickout = isSponsoredUrlClickout
    }

    /**
     * Banner-only path that uses a standalone AdManagerAdView instead of the unified loader. It
     * needs a non-empty supportedAdSizes; otherwise it fails at once. The returned stream replays
     * the subject's single result or error. It fails with TimeoutException when nothing arrives
     * within dfpMraidAdsTimeoutSeconds.
     */
    @JvmStatic
    fun requestDfpBannerAd(
            adHolder: AdService.AdHolder,
            section: Section?,
            fromBriefing: Boolean,
            neighboringUrls: List<String>,
            supportedAdSizes: List<DfpAdSize>?,
            targetingKeyValues: Map<String, Any>?
    ): Observable<AdService.AdHolder> {
        CacheManager.mark("NativeAdHelper:handleDfpMraidAd")
        val log = AdService.log
        if (log.isEnabled)
            Log.d(if (log == Logger.MAIN) Logger.tag else Logger.tag + ": " + log.name,
                    "[ Loading DFP banner ad... ]")
        // Here the debug override replaces the unit ID as one whole string.
        // requestNativeAdWithFallback instead splits the override on commas.
        DebugAdOverrides.getGamUnitIdOverride()?.let {
            adHolder.ad.item.dfp_unit_id = it
        }
        if (log.isEnabled) {
            Log.d(if (log == Logger.MAIN) Logger.tag else Logger.tag + ": " + log.name,
                    "DFP request info: Unit ID: ${adHolder.ad.item.dfp_unit_id}, Banner ad sizes: ${supportedAdSizes?.joinToString { "${it.width} x ${it.height}" }}")
        }
        // ReplaySubject keeps the outcome for a subscriber that attaches after the SDK callback.
        // toSerialized serializes calls that come from different callbacks.
        val adReporter = ReplaySubject.create<AdService.AdHolder>().toSerialized()
        // A null list and an empty list both take the else branch and fail without building a
        // view.
        if (supportedAdSizes.isNotNullOrEmpty()) {
            val publisherAdView = AdManagerAdView(FlipboardManager.instance.appContext).apply {
                adHolder.ad.item.dfp_unit_id?.let { unitId ->
                    adUnitId = unitId
                }
                supportedAdSizes?.let { sizes ->
                    setAdSizes(*sizes.map { e ->
                        com.google.android.gms.ads.AdSize(e.width, e.height)
                    }.toTypedArray())
                }
            }
            // Start time for loadingTime. Each outcome adds the elapsed milliseconds to the Ad's
            // running total rather than replacing it.
            val loadingStartTime = System.currentTimeMillis()
            publisherAdView.adListener = object : AdListener() {
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    val error = loadAdError.code
                    if (log.isEnabled)
                        Log.d(if (log == Logger.MAIN) Logger.tag else Logger.tag + ": " + log.name,
                                "DFP banner ad failed to load (" + error + ")")
                    adHolder.ad.apply {
                        loadingTime = loadingTime.plus(System.currentTimeMillis() - loadingStartTime)
                    }
                    // The error is pushed only when a subscriber is already attached. With none
                    // attached, a later subscriber sees the timeout instead.
                    if (adReporter.hasObservers()) {
                        adReporter.onError(IOException("DFP Ad failed to load, error code $error"))
                    }
                }

                override fun onAdLoaded() {
                    if (log.isEnabled)
                        Log.d(if (log == Logger.MAIN) Logger.tag else Logger.tag + ": " + log.name,
                                "DFP banner ad loaded, ad size: ${publisherAdView.adSize}")
                    adHolder.ad.apply {
                        loadingTime = loadingTime.plus(System.currentTimeMillis() - loadingStartTime)
                        mediationAdapterClassName =
                                publisherAdView.responseInfo?.mediationAdapterClassName
                                        ?: ""
                        item.dfp_ad_sizes =
                                listOf(DfpAdSize(publisherAdView.adSize?.height ?: 0, publisherAdView.adSize?.width ?: 0))
                        ad_type = "standard"
                        item.type = "mraid-adx"
                    }
                    val adItemView = PublisherAdItemView(FlipboardManager.instance.appContext).apply {
                        this.fromBriefing = fromBriefing
                        this.publisherAdView = publisherAdView
                        bind(null, section, adHolder.ad.item)
                    }
                    adHolder.adItem = adItemView
                    prepareAdItem(adHolder)
                    adReporter.onNext(adHolder)
                    adReporter.onComplete()
                }

                // Opens are tracked with the item's click value, its tracking URLs and its
                // flintAd.
                override fun onAdOpened() {
                    super.onAdOpened()
                    adHolder.ad.item?.apply {
                        AdService.trackAdOpen(clickValue, clickTrackingUrls, flintAd, fromBriefing)
                    }
                }
            }

            // Create an ad request.
            publisherAdView.loadAd(buildAdRequest(neighboringUrls, targetingKeyValues))
        } else {
            // logNonFatal reports the exception before the subject fails, and the replay keeps the
            // error for whoever subscribes.
            val exception = IllegalStateException("device is not big enough to render any of our supported DFP banner ad size or this version is not supported")
            logNonFatal(exception)
            adReporter.onError(exception)
        }

        val timeout = ConfigSettingStore.getInstance().dfpMraidAdsTimeoutSeconds
        // The timeout starts counting when the caller subscribes. A TimeoutException is logged as
        // non-fatal with the configured seconds and still reaches the caller.
        return adReporter.timeout(timeout.toLong(), TimeUnit.SECONDS)
                .doOnError { error ->
                    if (error is TimeoutException) {
                        logNonFatal(error, "DFP request timed out after $timeout seconds")
                    }
                }
    }

    /**
     * Makes a single unified request for the first dfp_redirect Ad. The first other Ad is offered
     * as flintWinAd, which can win through its own template or be served when the request fails.
     * Any error becomes a holder for the list's last Ad with its ad_type set to TYPE_NO_AD, so the
     * list is expected to be non-empty.
     */
    @JvmStatic
    fun requestFirstDfpAd(
            ads: List<Ad>,
            pageWidthDp: Int,
            pageHeightDp: Int,
            fromBriefing: Boolean,
            canPlaceVideoAd: Boolean,
            isScrolling: Boolean,
            adQueryConfig: AdConfig,
            neighboringUrls: List<String>,
            section: Section? = null,
            flipmagItem: FeedItem? = null,
            adPosition: Int = -1,
            brandSafetyTargetingKeys: BrandSafetyTargetingKeys? = null
    ): Observable<AdService.AdHolder> {
        // Example: [A(dfp_redirect), B(native)] requests A and passes B as flintWinAd. [B] alone
        // requests a new TYPE_NO_AD Ad, with B as flintWinAd.
        val flintWinAd: Ad? = ads.firstOrNull { it.sub_type != "dfp_redirect" }
        val dfpRedirectAd: Ad = ads.firstOrNull { it.sub_type == "dfp_redirect" } ?: Ad().apply {
            ad_type = Ad.TYPE_NO_AD
        }
        return buildAdObservable(
                dfpRedirectAd,
                pageWidthDp,
                pageHeightDp,
                fromBriefing,
                canPlaceVideoAd,
                isScrolling,
                adQueryConfig,
                neighboringUrls,
                section,
                flipmagItem,
                enableAmazonTam = isAmazonTamEnabled(fromBriefing),
                adPosition = adPosition,
                flintWinAd = flintWinAd,
                brandSafetyTargetingKeys = brandSafetyTargetingKeys
        ).onErrorReturn { AdService.AdHolder(ads.last().apply { ad_type = Ad.TYPE_NO_AD }) }.asAdObservable()
    }

    /**
     * Tries the Ads in order, each through its own unified request, and returns the first success.
     * ads[0] is read directly, so the list must not be empty. When every request fails, the result
     * is a holder for the last Ad with ad_type set to TYPE_NO_AD, not an error.
     */
    @JvmStatic
    fun requestDfpAds(
            ads: List<Ad>,
            pageWidthDp: Int,
            pageHeightDp: Int,
            fromBriefing: Boolean,
            canPlaceVideoAd: Boolean,
            isScrolling: Boolean,
            adQueryConfig: AdConfig,
            neighboringUrls: List<String>,
            section: Section? = null,
            flipmagItem: FeedItem? = null,
            adPosition: Int = -1,
            brandSafetyTargetingKeys: BrandSafetyTargetingKeys? = null
    ): Observable<AdService.AdHolder> {
        // With disableOpenMeasurementSDK set, verification scripts and the preembedded flag are
        // cleared on every Ad before any request is built.
        if (FlipboardSettings.getInstance().disableOpenMeasurementSDK) {
            ads.forEach {
                it.vendor_verification_scripts = null
                it.opensdk_preembedded = false
            }
        }

        val amazonTamEnabled = isAmazonTamEnabled(fromBriefing)
        var observable = buildAdObservable(ads[0], pageWidthDp, pageHeightDp, fromBriefing, canPlaceVideoAd, isScrolling, adQueryConfig, neighboringUrls, section, flipmagItem, enableAmazonTam = amazonTamEnabled, adPosition = adPosition, brandSafetyTargetingKeys = brandSafetyTargetingKeys)
        var i = 1
        val adsSize = ads.size
        // Each following ad is requested only when the previous request fails
        while (i < adsSize) {
            val nextAdObservable = buildAdObservable(ads[i], pageWidthDp, pageHeightDp, fromBriefing, canPlaceVideoAd, isScrolling, adQueryConfig, neighboringUrls, section, flipmagItem, enableAmazonTam = amazonTamEnabled, adPosition = adPosition, brandSafetyTargetingKeys = brandSafetyTargetingKeys)
            // Example with three Ads: A is subscribed first; if it errors, B is subscribed, and if
            // that errors, C is. Only C's error reaches onErrorReturn. A success stops the chain,
            // so later requests never start.
            observable = observable.onErrorResumeNext { _: Throwable -> nextAdObservable }
            i++
        }
        return observable.onErrorReturn { AdService.AdHolder(ads.last().apply { ad_type = Ad.TYPE_NO_AD }) }.asAdObservable()
    }

    /**
     * Loads a GAM ad with a unified native + banner request, or with a banner-only request
     * when the native minimum app version is not met.
     */
    @JvmStatic
    fun requestNativeAdWithFallback(
            adHolder: AdService.AdHolder,
            section: Section?,
            fromBriefing: Boolean,
            pageWidthDp: Int,
            pageHeightDp: Int,
            neighboringUrls: List<String>,
            supportedAdSizes: List<DfpAdSize>? = null,
            targetingKeyValues: Map<String, Any>? = null,
            enablePromotedCollection: Boolean = false,
            flintWinAd: Ad? = null,
            canOverrideDfpUnitId: Boolean = true
    ): Observable<AdService.AdHolder> {
        // The native version gate comes from the briefing or the normal config. When
        // AdHelper.isVersionAtMost rejects it, the whole call falls back to requestDfpBannerAd,
        // and none of the formats below is registered.
        val minAppVersionSnapshot = ConfigSettingStore.getInstance().run {
            if (fromBriefing) dfpMinAppVersionNativeBriefing
            else dfpMinAppVersionNative
        }
        if (!AdHelper.isVersionAtMost(minAppVersionSnapshot, fromBriefing)) {
            return requestDfpBannerAd(adHolder, section, fromBriefing, neighboringUrls, supportedAdSizes, targetingKeyValues)
        }
        val log = AdService.log
        if (log.isEnabled) {
            Log.d(if (log == Logger.MAIN) Logger.tag else Logger.tag + ": " + log.name,
                    "[ Loading DFP ad using native + banner unified request ... ]")
        }
        // Every format callback and the AdListener report into this one subject. The first
        // callback to emit also completes it, and later calls on a completed subject have no
        // effect.
        val adReporter = ReplaySubject.create<AdService.AdHolder>().toSerialized()
        if (canOverrideDfpUnitId) {
            DebugAdOverrides.getGamUnitIdOverride()?.let {
                val unitIds = it.split(",")
                // A comma-separated override spreads slots over several units by position.
                // Example: "u1,u2,u3" with position 4 gives 4 % 3 = 1 and picks "u2".
                adHolder.ad.item.dfp_unit_id = unitIds[adHolder.ad.position % unitIds.size]
            }
        }
        if (log.isEnabled) {
            Log.d(if (log == Logger.MAIN) Logger.tag else Logger.tag + ": " + log.name,
                    "DFP request info: Unit ID: ${adHolder.ad.item.dfp_unit_id}, Banner ad sizes: ${supportedAdSizes?.joinToString { "${it.width} x ${it.height}" }}")
        }

        // dfp_unit_id must be set by this point, or the !! throws NullPointerException. Native
        // options are set before any format is added.
        val adLoaderBuilder = AdLoader.Builder(FlipboardManager.instance.appContext, adHolder.ad.item.dfp_unit_id!!)
                .withNativeAdOptions(buildNativeAdOptions())
        adLoaderBuilder.addNativeAdBuilder(adHolder, adReporter)

        // Each extra template is registered only when its own config gate passes. The promoted
        // storyboard gate is always checked with fromBriefing set to false.
        if (AdHelper.isVersionAtMost(
                        ConfigSettingStore.getInstance().run {
                            if (fromBriefing) dfpMinAppVersionNativeCustomTemplateBriefing
                            else dfpMinAppVersionNativeCustomTemplate
                        }, fromBriefing
                )
        ) {
            adLoaderBuilder.addCustomTemplate(adHolder, adReporter)
        }
        if (AdHelper.isVersionAtMost(
                        ConfigSettingStore.getInstance().dfpMinAppVersionPromotedStoryboardCustomTemplate,
                        false
                )
        ) {
            adLoaderBuilder.addPromotedStoryboardTemplate(adHolder, adReporter, pageWidthDp, pageHeightDp)
        }

        // Promoted collections also need the caller's enablePromotedCollection flag, which
        // defaults to false.
        if (enablePromotedCollection &&
                AdHelper.isVersionAtMost(
                        ConfigSettingStore.getInstance().dfpMinAppVersionPromotedCollectionCustomTemplate,
                        fromBriefing
                )
        ) {
            adLoaderBuilder.addPromotedCollectionTemplate(adHolder, adReporter, pageWidthDp, pageHeightDp)
        }

        // The FSA line item template is registered only when a 1x1 size is among the supported
        // sizes, as when getDfpBannerSizes included the full-page entry.
        if (supportedAdSizes?.any {
                    it.width == 1 && it.height == 1
                } == true && AdHelper.isVersionAtMost(
                        ConfigSettingStore.getInstance().dfpMinAppVersionFSACustomTemplate,
                        fromBriefing
                )
        ) {
            adLoaderBuilder.addLineItemTemplate(adHolder, adReporter)
        }

        // A flintWinAd can win through its own template, and it is also the fallback used in
        // onAdFailedToLoad.
        flintWinAd?.let {
            adLoaderBuilder.addFlintWinTemplate(adReporter, it)
        }

        // A null size list leaves banners out of the unified request, so only native and template
        // formats can fill it.
        supportedAdSizes?.let {
            adLoaderBuilder.addBannerBuilder(it, adHolder, section, adReporter, fromBriefing)
        }
        val loadingStartTime = System.currentTimeMillis()
        // This listener does not emit on success; the format callbacks do that. onAdLoaded only
        // adds the load time to the Ad and to flintWinAd, and attaches flintWinAd to the holder as
        // flintAd.
        adLoaderBuilder.withAdListener(object : AdListener() {
            override fun onAdLoaded() {
                val loadingEndTime = System.currentTimeMillis()
                val adLoadingTime = loadingEndTime - loadingStartTime
                adHolder.ad.apply {
                    loadingTime = loadingTime.plus(adLoadingTime)
                }
                flintWinAd?.let {
                    it.loadingTime = it.loadingTime.plus(adLoadingTime)
                    adHolder.flintAd = it
                }
            }

            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                val error = loadAdError.code
                if (log.isEnabled)
                    Log.d(if (log == Logger.MAIN) Logger.tag else Logger.tag + ": " + log.name,
                            "DFP ad request failed to load, error code ($error)")
                adHolder.ad.apply {
                    loadingTime = loadingTime.plus(System.currentTimeMillis() - loadingStartTime)
                }
                // With a subscriber attached, a flintWinAd turns the failure into a success: it
                // gets its own holder, is linked with prepareAdItem and is emitted. Without
                // flintWinAd, the subject fails with an IOException that carries the error code.
                if (adReporter.hasObservers()) {
                    if (flintWinAd != null) {
                        if (log.isEnabled)
                            Log.d(if (log == Logger.MAIN) Logger.tag else Logger.tag + ": " + log.name,
                                    "We serve Flint ad instead")
                        AdService.AdHolder(flintWinAd).apply {
                            prepareAdItem(this)
                            // Only a no-fill error records an impressionReason, built from
                            // "GAM_nofill_" and the Ad's flcpm. Other error codes leave it
                            // unchanged.
                            if (error == AdRequest.ERROR_CODE_NO_FILL) {
                                flintWinAd.impressionReason = "GAM_nofill_" + flintWinAd.flcpm
                            }
                            adReporter.onNext(this)
                            adReporter.onComplete()
                        }
                    } else if (adReporter.hasObservers()) {
                        adReporter.onError(IOException("DFP ad request failed to load, error code ($error)"))
                    }
                }
            }

            // Opens are tracked against the Ad itself, with its click value and tracking URLs.
            override fun onAdOpened() {
                adHolder.ad.apply {
                    AdService.trackAdOpen(click_value, click_tracking_urls, this, fromBriefing)
                }
            }

            override fun onAdImpression() {}
        }).build()
        // The request is sent right away, before the caller subscribes. The replaying subject
        // holds an early result until a subscriber attaches.
        adLoaderBuilder.build().loadAd(buildAdRequest(neighboringUrls, targetingKeyValues))

        val timeout = ConfigSettingStore.getInstance().dfpMraidAdsTimeoutSeconds
        // Uses the same timeout handling as the banner-only path: the wait starts at subscription,
        // and a timeout is logged as non-fatal and then passed on.
        return adReporter.timeout(timeout.toLong(), TimeUnit.SECONDS)
                .doOnError { error ->
                    if (error is TimeoutException) {
                        logNonFatal(error, "DFP request timed out after $timeout seconds")
                    }
                }
    }

    /**
     * True unless the settings flag for the current surface turns TAM off. Briefing uses
     * disableAmazonTAMBriefing, and everything else uses disableAmazonTAM.
     */
    private fun isAmazonTamEnabled(fromBriefing: Boolean): Boolean = if (fromBriefing) {
        !FlipboardSettings.getInstance().disableAmazonTAMBriefing
    } else !FlipboardSettings.getInstance().disableAmazonTAM

    /**
     * Wraps requestAmazonBid in a cold Observable. Each subscription sends a new bid and receives
     * at most one targeting map, or an IOException on failure.
     */
    @JvmStatic
    fun createTargetingObservable(): Observable<Map<String, Any>> {
        return Observable.create { observableEmitter ->
            requestAmazonBid(observableEmitter)
        }
    }

    /**
     * Requests a given unit outside the feed's Ad list. A new native dfp_redirect Ad carrying
     * dfpUnitId is sent through buildAdObservable as a non-briefing request, with no neighboring
     * URLs and no flintWinAd. Errors reach the caller as they are, with no no-ad fallback.
     */
    fun requestFlintDfpAd(section: Section?, dfpUnitId: String, pageWidthDp: Int, pageHeightDp: Int): Observable<AdService.AdHolder> {
        val ad = Ad().apply {
            ad_type = "native"
            sub_type = "dfp_redirect"
            item = FeedItem("dfp-redirect").apply {
                dfp_unit_id = dfpUnitId
            }
        }
        return buildAdObservable(ad, pageWidthDp, pageHeightDp, false, true, false, neighboringUrls = emptyList(), section = section, useSectionUnitUId = false, enableAmazonTam = false, adPosition = -1)
    }
}
