/*
 * Shows one ad feed item in a paged feed and drives its click, impression and verification
 * tracking. The constructor builds a NativeAdItemView and, only for unified native ads, wraps it
 * in a native ad view that stays hidden until the content view reports its session has begun. bind
 * must run before getItem, since adItem is lateinit, and it wires callbacks on the content view
 * that start or end the verification session as the page is selected or left. The verification
 * tracker is state shared by bind and those callbacks, and it is rebuilt by reloading scripts.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.View
import android.view.ViewGroup
import flipboard.model.FeedItem
import flipboard.service.AdService
import flipboard.service.Section
import app.ads.VerifiedNativeAdSession
import app.ads2.activity
import app.ads2.logNonFatal
import res.R

/**
 * isDfpUnifiedNativeAd is read once, at construction, to decide whether a wrapper exists and which
 * view carries the padding; a later bind cannot change it.
 */
class AdItemView2(private val context: Context, isDfpUnifiedNativeAd: Boolean) : ChildViewHolder {

    private val sidePadding = context.resources.getDimensionPixelSize(R.dimen.std_margin)
    private val bottomPadding = context.resources.getDimensionPixelSize(R.dimen.std_padding_xlarge)

    /**
     * Last selection value seen by onPageOffsetChanged; comparing against it makes the tracker
     * start only on a false-to-true change and finish only on a true-to-false change, so repeated
     * callbacks with the same value do nothing.
     */
    private var pageSelected = false

    private val contentView: NativeAdItemView =
        NativeAdItemView.create(context, shouldHandleVideoPlayAndPause = true).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            )
            // Padding goes on one layer only: on the content view when it is unwrapped, otherwise
            // on the wrapper, so the ad never gets double margins.
            if (!isDfpUnifiedNativeAd) {
                setPadding(sidePadding, sidePadding, sidePadding, bottomPadding)
            }
        }
    private val nativeAdView = if (isDfpUnifiedNativeAd) {
        contentView.wrapInNativeAdView().apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            )
            setPadding(sidePadding, sidePadding, sidePadding, bottomPadding)
            // Stays hidden until onSessionBegun, set in bind, makes it visible.
            visibility = View.GONE
        }
    } else {
        null
    }
    /**
     * The outermost view, returned by getView and handed to open measurement.
     */
    private val displayView: ViewGroup = nativeAdView ?: contentView

    private lateinit var adItem: FeedItem

    /**
     * Sends both click tracking calls; it is wired as the click listener only for ads that have
     * neither the wrapper nor a custom template.
     */
    private fun onAdClicked(mainSection: Section?, item: FeedItem) {
        AdService.trackClick(
            contentView.activity, mainSection, item.flintAd, item.sourceURL
        )
        AdService.trackClickUrls(
            item.clickValue, item.clickTrackingUrls, item.flintAd, false
        )
    }

    override fun bind(
        parentSection: Section?, currentSection: Section?, item: FeedItem?
    ) {
        // A null item leaves the previous binding in place; a missing refersTo returns after
        // adItem is set but before any callbacks are wired.
        item ?: return
        adItem = item

        val refersTo = item.refersTo ?: return

        adItem.dfpUnifiedNativeAd?.let {
            nativeAdView?.nativeAd = it
        }

        contentView.bindAd(adItem, currentSection)
        // Wrapped and custom template ads get their listener cleared, so a listener from an
        // earlier bind cannot fire for them.
        if (nativeAdView != null || refersTo.isDfpCustomTemplateAd) {
            contentView.setOnClickListener(null)
        } else {
            contentView.setOnClickListener { onAdClicked(currentSection, refersTo) }
        }
        // Example: callbacks of false, true, true, false start a session and track one impression
        // on the second, do nothing on the third, then finish and rebuild the tracker on the
        // fourth, so the next selection starts a fresh session.
        contentView.onPageOffsetChanged = { selected ->
            verificationTracker?.let {
                if (!pageSelected && selected) {
                    it.startSession()
                    it.trackImpression()
                } else if (pageSelected && !selected) {
                    it.finishSession()
                    loadVerificationScripts()
                }
            }
            pageSelected = selected
        }
        contentView.onSessionBegun = {
            nativeAdView?.visibility = View.VISIBLE
            adItem.flintAd?.let {
                // The impression is tracked here only for custom template ads.
                if (adItem.dfpNativeCustomTemplateAd != null) {
                    AdService.trackImpressionEvent(
                        it.impressionValue,
                        AdService.ImpressionType.IMPRESSION,
                        it.impression_tracking_urls,
                        false,
                        it,
                        contentView
                    )
                }
            }
        }

        // Facebook and native_adx sub types get no tracker from bind; a tracker left by an earlier
        // bind stays.
        if (adItem.flintAd?.sub_type != "facebook" && adItem.flintAd?.sub_type != "native_adx") {
            loadVerificationScripts()
        }

        val customTemplateAdFormatId =
            adItem.dfpNativeCustomTemplateAd?.customFormatId

        // open measurement runs for every custom format except this one
        if (customTemplateAdFormatId != null && customTemplateAdFormatId != "11863818") {
            // Failures from setView or start are caught so binding still completes; the log
            // message joins each asset as "name : text" with dashes and ends with the format id.
            try {
                adItem.dfpNativeCustomTemplateAd?.displayOpenMeasurement?.apply {
                    setView(displayView)
                    start()
                }
            } catch (e: Exception) {
                // report the failure together with the ad's asset texts
                adItem.dfpNativeCustomTemplateAd?.let { ad ->
                    val message = "${
                        ad.availableAssetNames?.joinToString(
                            "-"
                        ) { "$it : ${ad.getText(it)}" }
                    } - ${ad.customFormatId}"
                    logNonFatal(e, message)
                }
            }
        }
    }

    override fun getItem(): FeedItem {
        return adItem
    }

    override fun getView(): ViewGroup {
        return displayView
    }

    override fun canScrollOffset(offset: Int): Boolean {
        return false
    }

    override fun isDismissable(): Boolean {
        return false
    }

    /**
     * Read only inside the callbacks set in bind, so it is never used before bind runs.
     */
    private var verificationTracker: VerifiedNativeAdSession? = null

    /**
     * Without scripts, any existing tracker is cleared.
     */
    private fun loadVerificationScripts() {
        // Each call creates a new session and drops the old one without finishing it; the
        // page-leave path calls finishSession first.
        verificationTracker = adItem.flintAd?.vendor_verification_scripts?.let {
            VerifiedNativeAdSession.create(contentView, context, it, false)
        }
    }
}
