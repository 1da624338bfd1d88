/*
 * Shows an MRAID ad creative inside a padded view and reports its metrics. setAd runs once: it
 * sizes the creative from the item's footprint, wires the native feature and lifecycle callbacks,
 * then loads the script. onMeasure scales the creative down to fit the space offered, never up,
 * and onLayout centres the scaled box. Visibility changes go to a VisibilityTracker, and the
 * AdItemCallbacks methods report impression and viewed metrics. The AdSession is created when the
 * creative loads, started in trackImpression, and finished and cleared in trackViewed.
 */
package flipboard.gui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import callbacks.AdItemCallbacks
import extensions.toDp
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.mraid.MraidView
import flipboard.service.AdManager
import flipboard.service.AdService
import flipboard.service.FlipboardManager
import res.R
import app.ads2.ActivityContextHelper
import app.ads2.CacheManager
import app.ads2.Navigator
import app.ads2.VisibilityTracker
import viewability.AdSession

class FlintAdView(context: Context, private val maxHeight: Int?) : MarginViewGroup(context), AdItemCallbacks, VisibilityTracker.Listener {

    /**
     * Invoked from the loaded callback, after any AdSession creation has been posted to the UI
     * thread.
     */
    var onMraidViewLoaded: (() -> Unit)? = null
    lateinit var adManager: AdManager

    private lateinit var contentItem: FeedItem

    private var contentWidth = 0
    private var contentHeight = 0
    /**
     * Makes setAd one-shot: once it is true, every later setAd call returns at once.
     */
    private var adConfigured = false

    /**
     * Non-null only for opensdk_preembedded ads after load; trackViewed finishes it and nulls it,
     * so one session is never finished twice.
     */
    private var impressionCallback: AdSession? = null

    /**
     * True for a 1x1 footprint; onMeasure then skips both the maxHeight cap and the scaling, and
     * the view has no padding.
     */
    private var isPlaceholderSize = false
    private val mraidView by bindView<MraidView>(R.id.mraid_view)
    private val visibilityTracker = VisibilityTracker(this)

    init {
        View.inflate(context, R.layout.flint_ad_view, this)
        layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val verticalMargin = resources.getDimensionPixelSize(R.dimen.flint_ad_vertical_margin)
        val horizontalMargin = resources.getDimensionPixelSize(R.dimen.flint_ad_horizontal_margin)
        setPadding(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin)
    }

    /**
     * Passes the flag to the tracker and returns it unchanged.
     */
    override fun onVisibilityChanged(isVisible: Boolean): Boolean {
        visibilityTracker.onActiveChanged(isVisible)
        return isVisible
    }

    /**
     * The session is finished even when there is no viewed URL to report.
     */
    override fun trackViewed(timeInMillis: Long) {
        val flintAd = contentItem.adMetricValues
        flintAd?.viewed?.let { viewedUrl ->
            AdService.reportViewed(viewedUrl, timeInMillis, null, null, true)
        }
        impressionCallback?.finishSession()
        impressionCallback = null
    }


    /**
     * The session is started before the report so that an active session is passed along; without
     * a flintAd the session still starts but nothing is reported.
     */
    override fun trackImpression() {
        impressionCallback?.startSession()
        val flintAd = contentItem.flintAd
        flintAd?.let { ad ->
            adManager.reportImpression(
                    ad,
                    ad.impression_tracking_urls,
                    AdService.ReportType.IMPRESSION,
                    impressionCallback,
                    this
            )
        }
    }

    /**
     * Records a click from the item's click values; every native feature handler in setAd calls
     * this before it acts.
     */
    private fun openClickThrough() {
        AdService.trackClick(
            contentItem.clickValue,
            contentItem.clickTrackingUrls,
            contentItem.flintAd,
            contentItem.dfpNativeCustomTemplateAd,
            "celtraTag",
            true
        )
    }

    fun pauseAd() {
        mraidView.pause()
    }

    /** Frees the ad: its creative is stopped and dropped from the web view. */
    fun release() {
        mraidView.pause()
        mraidView.reset()
    }

    /**
     * Centres the scaled creative. Example: r - l = 1080, 20 px padding on each side and a scaled
     * width of 600 give a local width of 1060 and left = 20 + (1060 - 20 - 600) / 2 = 240, which
     * leaves 240 px on each side.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val leftPadding = paddingLeft
        val topPadding = paddingTop
        val bottomPadding = paddingBottom
        val rightPadding = paddingRight
        // These locals shadow the fields: the locals hold the inner edge, and the fields hold the
        // scaled creative size from onMeasure.
        val contentHeight = b - t - bottomPadding
        val contentWidth = r - l - rightPadding
        val left = leftPadding + (contentWidth - leftPadding - this.contentWidth) / 2
        val top = topPadding + (contentHeight - topPadding - this.contentHeight) / 2
        MarginViewGroup.layoutChildAtTop(mraidView, top, left, contentWidth, Gravity.START)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        @Suppress("NAME_SHADOWING")
        val heightMeasureSpec = if (maxHeight != null && !isPlaceholderSize) {
            View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST)
        } else {
            heightMeasureSpec
        }
        val heightMode = View.MeasureSpec.getMode(heightMeasureSpec)
        val widthSize = View.MeasureSpec.getSize(widthMeasureSpec)
        var heightSize = View.MeasureSpec.getSize(heightMeasureSpec)
        // A placeholder fills the whole measured area exactly, unscaled.
        if (isPlaceholderSize) {
            contentWidth = widthSize
            contentHeight = heightSize
            mraidView.measure(
                    View.MeasureSpec.makeMeasureSpec(contentWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(contentHeight, View.MeasureSpec.EXACTLY)
            )
        } else {
            val leftAndRightPadding = paddingLeft + paddingRight
            val topAndBottomPadding = paddingTop + paddingBottom
            val widthAvailable = widthSize - leftAndRightPadding
            val heightAvailable = heightSize - topAndBottomPadding
            // The creative's own size, which setAd sets from the item's footprint.
            val creativeWidth = mraidView.layoutParams.width
            val creativeHeight = mraidView.layoutParams.height
            val heightRatio = heightAvailable.toFloat() / creativeHeight
            val widthRatio = widthAvailable.toFloat() / creativeWidth
            // Fits to the width when the height is unbounded, or when a landscape creative fitted
            // to the width still leaves spare height. Otherwise it fits to the height. Example:
            // 300x1000 available, creative 320x50, widthRatio 0.9375, and 1000 > 46.9, so the
            // width ratio gives a 300x46 box.
            val ratio = if (heightMode == View.MeasureSpec.UNSPECIFIED || creativeWidth > creativeHeight && heightAvailable > (creativeHeight * widthRatio)) {
                widthRatio
            } else {
                heightRatio
            }
            // Clamping to 1 means a creative is shrunk to fit but never enlarged.
            val constrainedRatio = Math.min(ratio, 1.0f)
            mraidView.scaleX = constrainedRatio
            mraidView.scaleY = constrainedRatio
            contentWidth = (creativeWidth * constrainedRatio).toInt()
            contentHeight = (creativeHeight * constrainedRatio).toInt()
            // Scaling pivots on the view's centre, so this shift moves the scaled image to the
            // top-left of its unscaled box. For 320 scaled to 300, translationX is -10.
            mraidView.translationX = ((contentWidth - creativeWidth).toFloat() / 2)
            mraidView.translationY = ((contentHeight - creativeHeight).toFloat() / 2)
            // The child is measured at its full creative size; the scale only changes how it is
            // drawn.
            mraidView.measure(
                    View.MeasureSpec.makeMeasureSpec(creativeWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(creativeHeight, View.MeasureSpec.EXACTLY)
            )
            // The width keeps the offered size, while the height shrinks to the scaled creative
            // plus vertical padding.
            heightSize = contentHeight + (paddingTop + paddingBottom)
        }
        setMeasuredDimension(widthSize, heightSize)
    }

    /**
     * A null item returns without setting adConfigured, so a later call with a real item still
     * configures the view.
     */
    fun setAd(contentItem: FeedItem?) {
        if (adConfigured) {
            return
        }
        if (contentItem == null) {
            return
        }
        this.contentItem = contentItem
        val footprint = contentItem.size
        // Without a footprint, the layout params keep their inflated values and isPlaceholderSize
        // keeps its prior value.
        if (footprint != null) {
            // A 1x1 size makes the ad fill the whole view without padding
            isPlaceholderSize = footprint.width == 1 && footprint.height == 1
            mraidView.layoutParams.apply {
                width = footprint.width.toDp(ActivityContextHelper.findActivity(this@FlintAdView))
                height = footprint.height.toDp(ActivityContextHelper.findActivity(this@FlintAdView))
            }
        }
        if (isPlaceholderSize) {
            // Drops the padding set in init so that the placeholder can fill the view edge to
            // edge.
            setPadding(0, 0, 0, 0)
        }
        mraidView.setUserAgentFormatter(CacheManager::formatFlipboardAndroidUserAgent)
        mraidView.setSupportedFeatures(setOf(MraidView.NativeFeature.TEL, MraidView.NativeFeature.SMS))

        //region Supported Mraid Actions
        mraidView.setMraidNativeFeatureOpenBrowser {
            openClickThrough()
            AdService.openBrowser(ActivityContextHelper.findActivity(this), null, this.contentItem.flintAd, it)
        }

        mraidView.setMraidNativeFeatureCallTel {
            openClickThrough()
            val intent = Intent(Intent.ACTION_DIAL, Uri.parse(it))
            ActivityContextHelper.findActivity(this).startActivity(intent)
        }

        mraidView.setMraidNativeFeatureSendSms {
            openClickThrough()
            val intent = Intent(Intent.ACTION_SENDTO, Uri.parse(it))
            ActivityContextHelper.findActivity(this).startActivity(intent)
        }

        mraidView.setMraidNativeFeaturePlayVideo {
            openClickThrough()
            // The player gets a synthetic video item whose id and source are both the URL passed
            // in.
            val playerItem = FeedItem().apply {
                id = it
                sourceURL = it
                type = "video"
                dateCreated = System.currentTimeMillis()
            }
            Navigator.openVideo(ActivityContextHelper.findActivity(this), playerItem, "layout")
        }
        //endregion

        val backHandler = FlipboardActivity.OnBackPressedListener {
            mraidView.close()
            true
        }

        mraidView.setMraidViewLoaded {
            this.contentItem.flintAd?.let {
                if (it.opensdk_preembedded) {
                    FlipboardManager.getInstance().runOnUiThread {
                        // The session is created from the web view and posted to the UI thread.
                        impressionCallback = AdSession.create(mraidView.webView)
                    }
                }
            }
            onMraidViewLoaded?.invoke()
        }
        mraidView.setMraidViewExpanded {
            AdService.reportMetric(
                this.contentItem.metricValues?.tap_to_expand,
                this.contentItem.flintAd,
                true,
                true
            )
            ActivityContextHelper.findActivity(this).addOnBackPressedListener(backHandler)
        }

        mraidView.setMraidViewClosed {
            AdService.reportMetric(
                this.contentItem.metricValues?.collapse,
                this.contentItem.flintAd,
                true,
                true
            )
            ActivityContextHelper.findActivity(this).removeOnBackPressedListener(backHandler)
        }

        mraidView.load(
            this.contentItem.script ?: "",
            this.contentItem.flintAd?.opensdk_preembedded ?: false
        )
        // Set only after load, so an early return above leaves the view unconfigured.
        adConfigured = true
    }
}
