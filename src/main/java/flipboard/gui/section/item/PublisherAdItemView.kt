/*
 * Shows a Google Ad Manager banner for one ad feed item, with an optional report badge at the
 * bottom end corner. The caller must assign publisherAdView before bind, setActive or the first
 * measure, because each of them reads it. bind attaches the ad once. onMeasure sizes it to its
 * declared ad size, or to the whole container for full-bleed items, and onLayout centers it.
 * Tracking callbacks report through AdService and pass fromBriefing.
 */
package flipboard.gui.section.item

import callbacks.AdItemCallbacks
import android.content.Context
import android.content.res.ColorStateList
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.admanager.AdManagerAdView
import core.R
import extensions.dpToPx
import extensions.getColorCompat
import extensions.isDark
import extensions.pxToDp
import flipboard.activities.FlipboardActivity
import flipboard.gui.MarginViewGroup
import flipboard.gui.board.AdHelper
import flipboard.model.FeedItem
import flipboard.service.AdService
import flipboard.service.FlipboardManager
import flipboard.service.Section
import app.ads2.VisibilityTracker

class PublisherAdItemView(context: Context) : MarginViewGroup(context), ChildViewHolder, AdItemCallbacks, VisibilityTracker.Listener {
    override fun getView(): PublisherAdItemView = this
    override val isFullBleedActive: Boolean get() = fullBleed
    override fun isOffsetHandled(yOffset: Int) = false
    private lateinit var adItem: FeedItem
    override fun getItem(): FeedItem = adItem
    /**
     * Guards bind so the ad view is added as a child only once per instance.
     */
    private var initialized: Boolean = false
    lateinit var publisherAdView: AdManagerAdView
    var fromBriefing: Boolean = false
    var fullBleed: Boolean = false
    /**
     * Last sizes from onMeasure, in pixels, compared on each pass so full-bleed ad sizes are reset
     * only on change.
     */
    private var measuredWidth: Int = 0
    private var measuredHeight: Int = 0
    /**
     * When true at attach time, the view starts hidden until setActive(true) makes it visible
     * again.
     */
    var flipping: Boolean = false
    private var badgeEnabled: Boolean = false
    private val badgeView: ImageView = ImageView(context)
    private val visibilityHelper: VisibilityTracker = VisibilityTracker(this)

    init {
        // Setup badge icon
        badgeEnabled = AdHelper.isAdReportButtonEnabled()
        val padding = resources.getDimensionPixelSize(R.dimen.W0)
        val dark = FlipboardManager.instance.currentActivity?.isDark() ?: false
        val color = if (dark) R.color.S else R.color.b
        // With reporting disabled, the badge is never added as a child.
        if (badgeEnabled) {
            badgeView.setImageResource(R.drawable.A0)
            badgeView.layoutParams = MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            badgeView.setPadding(padding, padding, padding, padding)
            badgeView.imageTintList = ColorStateList.valueOf(context.getColorCompat(color))
            addView(badgeView)
        }
    }

    override fun setActive(isActive: Boolean): Boolean {
        // The tracker is updated first. Activation also undoes the GONE set in onAttachedToWindow
        // while flipping.
        visibilityHelper.setActive(isActive)

        if (isActive) {
            visibility = View.VISIBLE
            publisherAdView.resume()
        } else {
            publisherAdView.pause()
        }

        return isActive
    }

    override fun trackViewed(contentViewPercentage: Long) {
        val trackingUrl = adItem.adMetricValues?.viewed
        trackingUrl?.let { AdService.trackUrl(it, contentViewPercentage, null, null, fromBriefing) }
    }

    override fun bind(sectionTemplate: Section?, section: Section?, item: FeedItem?) {
        // Only the first non-null item is bound, and later calls are ignored even with a different
        // item. A null item leaves the view unbound.
        if (initialized) {
            return
        } else if (item == null) {
            return
        }
        this.adItem = item
        fullBleed = item.isMraidFullBleed
        val padding = resources.getDimensionPixelSize(R.dimen.P0)
        // A missing ad size gives zero height. The dp height is converted to pixels and padded by
        // P0 above and below.
        val height = publisherAdView.adSize?.height?.toFloat() ?: 0f
        publisherAdView.layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height.dpToPx(context)).apply {
            setMargins(leftMargin, padding, rightMargin, padding)
        }
        addView(publisherAdView)
        // The report dialog needs a FlipboardActivity found through the parent's context;
        // otherwise the click does nothing.
        badgeView.setOnClickListener { view: View ->
            val activity = (parent as? View)?.context as? FlipboardActivity
            activity?.let {
                AdHelper.showReportAdDialog(it, section, item, this)
            }
        }
        initialized = true
    }

    override fun trackImpression() {
        val flintAd = adItem.flintAd
        flintAd?.let {
            val eventType = AdService.AdEventType.IMPRESSION
            AdService.trackImpression(flintAd.impressionValue, eventType, flintAd.impression_tracking_urls, fromBriefing, flintAd, null)
        }
    }

    override fun onAttachedToWindow() {
        if (flipping) {
            visibility = View.GONE
        }
        val activity = (parent as? View)?.context as? FlipboardActivity
        // The badge shows only when reporting is enabled and the parent's context is a
        // FlipboardActivity, matching the check in the click listener.
        badgeView.visibility = if (badgeEnabled && activity != null) View.VISIBLE else View.GONE
        super.onAttachedToWindow()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val paddingLeft = paddingLeft
        val paddingTop = paddingTop
        // Despite the names, these two hold the right and bottom edges of the content area, not
        // padding sizes.
        val paddingRight = right - left - paddingRight
        val paddingBottom = bottom - top - paddingBottom
        // Half the spare height centers the ad vertically: a 400 px view with no padding and a 300
        // px outer ad height gives 50.
        val halfHeightDiff = (paddingBottom - paddingTop - MarginViewGroup.getOuterHeight(publisherAdView)) / 2
        val halfHeightDiffPlusTop = halfHeightDiff + paddingTop
        // This is the full spare width, halved next; a 360 px view and a 320 px ad give 40, then
        // 20.
        val halfWidthDiff = paddingRight - paddingLeft - MarginViewGroup.getOuterWidth(publisherAdView)
        val halfWidthDiffDividedInHalf = halfWidthDiff / 2
        MarginViewGroup.layoutChildAtTop(publisherAdView, halfHeightDiffPlusTop, halfWidthDiffDividedInHalf, paddingRight, Gravity.START)
        MarginViewGroup.layoutChildAtBottom(badgeView, paddingBottom, paddingLeft, paddingRight, Gravity.END)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = publisherAdView.adSize?.width?.toFloat() ?: 0f
        val height = publisherAdView.adSize?.height?.toFloat() ?: 0f
        // Full bleed takes the container size from the specs; otherwise the declared ad size in dp
        // is converted to pixels.
        val measuredWidth = if (fullBleed) MeasureSpec.getSize(widthMeasureSpec) else width.dpToPx(context)
        val measuredHeight = if (fullBleed) MeasureSpec.getSize(heightMeasureSpec) else height.dpToPx(context)
        if (measuredWidth != this.measuredWidth || measuredHeight != this.measuredHeight) {
            this.measuredWidth = measuredWidth
            this.measuredHeight = measuredHeight
            // The new size is handed back to the ad in dp, so the ad's size follows the container.
            if (fullBleed) {
                // Full-bleed ads are sized to fill the container
                publisherAdView.setAdSizes(AdSize(this.measuredWidth.pxToDp(context), this.measuredHeight.pxToDp(context)))
            }
        }
        publisherAdView.measure(MeasureSpec.makeMeasureSpec(this.measuredWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(this.measuredHeight, MeasureSpec.EXACTLY))
        // With an unspecified height the view wraps the ad plus padding, for example 8 + 266 + 8 =
        // 282 px. The width always comes from the spec.
        val measuredHeightSpec = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            paddingTop + MarginViewGroup.getOuterHeight(publisherAdView) + paddingBottom
        } else {
            MeasureSpec.getSize(heightMeasureSpec)
        }
        measureChildNoMargins(badgeView, widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), measuredHeightSpec)
    }

    fun destroyAd() {
        publisherAdView.destroy()
    }
}
