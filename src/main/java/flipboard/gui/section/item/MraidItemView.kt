/*
 * Shows an MRAID ad creative from a feed item in a padded container, scaled down to fit, with an
 * optional report icon at the bottom end. bindItem works once per view: it sizes the inner
 * MraidView from the item's size and wires the browser, phone, SMS and video callbacks, each of
 * which reports a click first. It also hooks expand and close to ad tracking and back-press
 * handling, then loads the item's script. onMeasure computes a scale and the scaled size, and
 * onLayout reads that size to centre the ad, so measuring must come before layout. For preembedded
 * ads a viewability session is created once the creative loads, started when impressions are
 * logged, and finished on detach after the impression is logged.
 */
package flipboard.gui.section.item

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import app.ads.AdSessionTracker
import app.ads2.Navigator
import app.ads2.VisibilityTracker
import util.findActivity
import util.formatFlipboardAndroidUserAgent
import flipboard.R
import flipboard.activities.FlipboardActivity
import flipboard.gui.MarginViewGroup
import flipboard.gui.bindView
import flipboard.gui.lazyDimenFromView
import flipboard.gui.board.AdHelper
import flipboard.model.FeedItem
import flipboard.mraid.MraidView
import flipboard.service.AdService
import flipboard.service.FlipboardManager
import flipboard.service.Section
import ui.getAttrColor
import ui.getColor
import ui.toPixels
import callbacks.AdItemCallbacks
import kotlin.math.min

@SuppressLint("ViewConstructor")
class MraidItemView internal constructor(context: Context) : MarginViewGroup(context), ChildViewHolder, AdItemCallbacks, VisibilityTracker.Listener {
    /**
     * Vertical padding set in init; bindItem removes it for 1x1 ads.
     */
    private val spaceOverflow: Int by lazyDimenFromView(R.dimen.P)

    private val mraidViewHolder: MraidView by bindView(R.id.N9)
    /**
     * The tracker is only switched on and off through onVisibilityChanged.
     */
    private val visibilityHelper: VisibilityTracker = VisibilityTracker(this)
    private lateinit var contentItem: FeedItem

    /**
     * Written by onMeasure and read by onLayout to centre the ad; they stay 0 until the first
     * measure.
     */
    private var scaledWidth = 0
    private var scaledHeight = 0

    /**
     * True only when the item's size is exactly 1x1; the ad then fills all the space unscaled and
     * the padding is dropped.
     */
    private var isPixelSized: Boolean = false
    /**
     * Set after the script loads, so any later bindItem call returns early and each view shows one
     * item only.
     */
    private var rendered = false
    private val adIcon = ImageView(context)
    private val adIconEnabled: Boolean = AdHelper.isAdReportButtonEnabled()

    var onMraidViewLoaded: (() -> Unit)? = null
    /**
     * The setter retints the icon at once; bindItem reads the flag again for the background and
     * the tint, so it should be set before binding.
     */
    var lightBackground = false
        set(lightBackground) {

            adIcon.imageTintList = ColorStateList.valueOf(getColor(context, if (lightBackground) R.color.b else R.color.S))
            field = lightBackground
        }

    override fun getView(): MraidItemView = this

    override val isExpandable: Boolean
        get() = false

    /**
     * Non-null only after a preembedded ad has loaded; until then the session calls below are
     * skipped.
     */
    private var viewabilityTracker: AdSessionTracker? = null

    init {

        inflate(context, R.layout.D1, this)
        setPadding(0, spaceOverflow, 0, spaceOverflow)

        // The icon is added as a child only when enabled; otherwise it stays GONE, and onMeasure
        // and onLayout still handle it.
        if (adIconEnabled) {

            adIcon.setImageResource(R.drawable.A0)
            adIcon.layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                               ViewGroup.LayoutParams.WRAP_CONTENT)
            resources.getDimensionPixelSize(R.dimen.W0).let {
                adIcon.setPadding(it, it, it, it)
            }
            addView(adIcon)
        }

        adIcon.visibility = if (adIconEnabled) View.VISIBLE else View.GONE
    }

    override fun canSwipe(offset: Int) = false

    override fun onItemTimeChanged(time: Long) {
        // do nothing
    }

    /**
     * Shared by all four native feature callbacks, so every outbound action counts as a click
     * before it runs.
     */
    private fun reportAdClick() {
        AdService.trackClick(contentItem.clickValue, contentItem.clickTrackingUrls, contentItem.flintAd, contentItem.dfpNativeCustomTemplateAd, "celtraTag", false)
    }

    /**
     * Registered only while the ad is expanded; returning true consumes the back press, so the
     * activity does not also act on it.
     */
    private fun handleBackPress(): Boolean {
        mraidViewHolder.onBackPressed()
        return true
    }

    private fun onIconClick(clickSection: Section?, item: FeedItem, view: View ) = AdHelper.showReportAdDialog(findActivity(this), clickSection, item, this)

    /**
     * Returns the given flag unchanged after toggling the tracker.
     */
    override fun onVisibilityChanged(visible: Boolean) = visible.also { visibilityHelper.setActive(visible) }

    override fun bindItem(section: Section?, clickSection: Section?, item: FeedItem?) {
        if (rendered) return
        // A null item leaves rendered false, so a later call can still bind.
        if (item == null) return
        contentItem = item
        if (lightBackground) {
            setBackgroundColor(getAttrColor(context, R.attr.a))
        }
        val size = contentItem.size
        if (size != null) {
            // For a 300x250 size, the child's layout params become 300 and 250 converted by
            // toPixels; a 1x1 size marks the ad as pixel sized instead.
            isPixelSized = size.width == 1 && size.height == 1
            val layoutParams = mraidViewHolder.layoutParams
            layoutParams.width = toPixels(size.width, findActivity(this))
            layoutParams.height = toPixels(size.height, findActivity(this))
        }

        if (isPixelSized) {
            setPadding(0, 0, 0, 0)
        }

        mraidViewHolder.setUserAgentFormatter(::formatFlipboardAndroidUserAgent)
        mraidViewHolder.setSupportedFeatures(setOf(MraidView.NativeFeature.TEL, MraidView.NativeFeature.SMS))
        mraidViewHolder.setMraidNativeFeatureOpenBrowser { url ->
            reportAdClick()
            AdService.openClickUrl(findActivity(this), clickSection, contentItem.flintAd, url)
        }
        mraidViewHolder.setMraidNativeFeatureCallTel { url ->
            reportAdClick()
            val intent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
            findActivity(this).startActivity(intent)
        }
        mraidViewHolder.setMraidNativeFeatureSendSms { url ->
            reportAdClick()
            val intent = Intent(Intent.ACTION_SENDTO, Uri.parse(url))
            findActivity(this).startActivity(intent)
        }
        mraidViewHolder.setMraidNativeFeaturePlayVideo { url ->
            reportAdClick()
            // A minimal video item whose id and source are both the URL, so it can be opened like
            // a feed item.
            val videoItem = FeedItem()
            videoItem.id = url
            videoItem.sourceURL = url
            videoItem.type = "video"
            videoItem.dateCreated = System.currentTimeMillis()
            Navigator.openItem(findActivity(this),
                               videoItem,
                               "layout")
        }
        // One listener instance per bind, so the same object registered on expand is the one
        // unregistered on close.
        val backPressHandler = FlipboardActivity.OnBackPressedListener { handleBackPress() }

        mraidViewHolder.setMraidViewLoaded {
            contentItem.flintAd?.let {
                if (it.opensdk_preembedded == true) {
                    // The tracker is created on the main thread from the load callback.
                    FlipboardManager.instance.runOnMainThreadFunction {
                        viewabilityTracker = AdSessionTracker.create(mraidViewHolder.webView)
                    }
                }
            }
            onMraidViewLoaded?.invoke()
        }

        mraidViewHolder.setMraidViewExpanded {
            AdService.trackAdAction(contentItem.metricValues?.tap_to_expand, contentItem.flintAd, true, false)
            findActivity(this).registerBackPressHandler(backPressHandler)
        }
        mraidViewHolder.setMraidViewClosed {
            AdService.trackAdAction(contentItem.metricValues?.collapse, contentItem.flintAd, true, false)
            findActivity(this).unregisterBackPressHandler(backPressHandler)
        }

        // A missing script is loaded as an empty string, and a missing flag counts as false.
        mraidViewHolder.loadScript(contentItem.script ?: "", contentItem.flintAd?.opensdk_preembedded ?: false)
        rendered = true

        adIcon.imageTintList = ColorStateList.valueOf(getColor(context,
                                                               if (lightBackground) R.color.b else R.color.S
        ))
        // The dialog gets the clickSection and item from this bind.
        adIcon.setOnClickListener { view: View ->
            onIconClick(clickSection, item, view)
        }
    }

    override
    fun getItem(): FeedItem {
        return contentItem
    }

    override fun logImpression() {
        val flintAd = contentItem.flintAd
        if (flintAd != null) {
            // The session is started on every call; the impression is tracked only while the ad's
            // impressionLogged flag is false.
            viewabilityTracker?.startSession()
            if (!flintAd.impressionLogged) {
                AdService.trackAdEvent(flintAd.impressionValue,
                             AdService.EventType.IMPRESSION,
                             flintAd.impression_tracking_urls,
                             false,
                             flintAd,
                             this
                )
                viewabilityTracker?.trackImpression()
            }
        }
    }

    fun resetMraid() {
        mraidViewHolder.reset()
    }

    override fun onDetachedFromWindow() {
        val flintAd = contentItem.flintAd
        // The session is finished and dropped only once the impression has been logged; otherwise
        // the tracker is kept.
        if (flintAd != null && flintAd.impressionLogged) {
            viewabilityTracker?.finishSession()
            viewabilityTracker = null
        }
        super.onDetachedFromWindow()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Only the bottom and right padding are removed here; the left and top padding are added
        // back in the insets below.
        val myHeight = bottom - top - paddingBottom
        val myWidth = right - left - paddingRight

        // Centres the scaled ad, e.g. myWidth 1000, no padding, scaledWidth 600 gives insetLeft
        // 200.
        val insetLeft = paddingLeft + (myWidth - paddingLeft - scaledWidth) / 2
        val insetTop = paddingTop + (myHeight - paddingTop - scaledHeight) / 2

        MarginViewGroup.layoutChildAtTop(mraidViewHolder, insetTop, insetLeft, myWidth, Gravity.START)
        MarginViewGroup.layoutChildAtBottom(adIcon, myHeight, paddingLeft, myWidth, Gravity.END)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var scale = 1.0f
        val availableWidth = MeasureSpec.getSize(widthMeasureSpec)
        val availableHeight = MeasureSpec.getSize(heightMeasureSpec)
        //A 1x1 ad fills the given space unscaled; any other size is
        //scaled proportionally to fit the given space without cropping
        if (isPixelSized) {
            scaledWidth = availableWidth
            scaledHeight = availableHeight
            mraidViewHolder.measure(
                    MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.EXACTLY))
        } else {
            val myWidth = availableWidth - paddingLeft - paddingRight
            val myHeight = availableHeight - paddingTop - paddingBottom

            // These are the pixel sizes set in bindItem from the item's size.
            val mobileAdWidth = mraidViewHolder.layoutParams.width
            val mobileAdHeight = mraidViewHolder.layoutParams.height
            val xScale = myWidth.toFloat() / mobileAdWidth.toFloat()

            //A landscape ad is fitted to the available width as long as its height still fits;
            //otherwise the ad is fitted to the available height
            if (mobileAdWidth > mobileAdHeight && myHeight.toFloat() > mobileAdHeight.toFloat() * xScale) {
                scale = xScale
            } else {
                scale = myHeight.toFloat() / mobileAdHeight.toFloat()

            }
            //If creative size is smaller than given space, this forces it to not scale up
            scale = min(scale, 1F)

            // The view keeps its unscaled size and is only drawn scaled.
            mraidViewHolder.scaleX = scale
            mraidViewHolder.scaleY = scale
            scaledWidth = (mobileAdWidth * scale).toInt()
            scaledHeight = (mobileAdHeight * scale).toInt()

            // Scaling pivots on the view's centre by default, so shifting by half the size change
            // moves the content back to the inset corner, e.g. 300 wide at scale 0.5 gives
            // scaledWidth 150 and translationX -75.
            mraidViewHolder.translationX = ((scaledWidth - mobileAdWidth).toFloat() / 2)
            mraidViewHolder.translationY = ((scaledHeight - mobileAdHeight).toFloat() / 2)

            // The child is measured at the creative's unscaled size, which its scale and
            // translation then shrink on screen.
            mraidViewHolder.measure(
                    MeasureSpec.makeMeasureSpec(mobileAdWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(mobileAdHeight, MeasureSpec.EXACTLY))
        }
        measureChildNoMargins(adIcon, widthMeasureSpec, heightMeasureSpec)
        // Takes the full spec sizes whatever the measure mode.
        setMeasuredDimension(availableWidth, availableHeight)
    }
}
