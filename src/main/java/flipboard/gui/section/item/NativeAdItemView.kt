/*
 * Shows one sponsored feed item as a native ad card. The ad is either a dfp unified or
 * custom-template ad from the mobile ads SDK, or a plain native ad. The card can also act as a
 * floater that shrinks toward a small video player as a scroll offset moves from 0 to 1. bindAd
 * fills the views and chooses image or video. wrapInNativeAdView then registers those views with a
 * NativeAdView, so it must run after bindAd, and asFloater captures that wrapper, so it must run
 * after wrapInNativeAdView. onMeasure sets heights and collapseDistance; onLayout places children
 * and precomputes the translations and scales that applyScrollOffset applies; onPause and onResume
 * pause or restart video and report view time.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.GravityCompat
import com.google.android.gms.ads.VideoController
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import callbacks.AdItemCallbacks
import app.ads2.ImageManager
import app.ads2.VisibilityTracker
import app.ads2.appcompatActivity
import extensions.bindText
import extensions.colorOf
import app.util.drawableOf
import util.interpolate
import extensions.progressBetween
import flipboard.gui.FLMediaView
import flipboard.gui.FloaterDismissListener
import flipboard.gui.FloaterHost
import flipboard.gui.MarginViewGroup
import flipboard.gui.board.AdHelper
import flipboard.gui.section.AvatarDrawables
import flipboard.model.FeedItem
import flipboard.service.AdService
import flipboard.service.ConfigSettingProvider
import flipboard.service.FlipboardManager
import flipboard.service.Section
import res.R
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Universal view for displaying a native style ad.
 */
class NativeAdItemView(
        context: Context,
        layoutResId: Int,
        private val sponsoredSlugOnTop: Boolean,
        private val maxHeight: Int?
) : MarginViewGroup(context), AdItemCallbacks, VisibilityTracker.Listener {
    /**
     * The wrapper item passed to bindAd; its flintAd supplies the position for dismissal and the
     * video lifecycle. It must be bound before any click, pause or video callback reads it.
     */
    private lateinit var adItem: FeedItem

    init {
        // Inflating here, before the findViewById properties below are initialized, is required:
        // property initializers run in declaration order, so every lookup after this block finds a
        // child of the inflated layout.
        View.inflate(context, layoutResId, this)
        setBackgroundColor(context.colorOf(R.color.background_primary))
    }

    private val titleView: TextView = findViewById(R.id.constructed_native_ad_title)
    private val promotedTextView: TextView = findViewById(R.id.constructed_native_ad_promoted_text)
    private val callToActionView: TextView = findViewById(R.id.constructed_native_ad_call_to_action)
    private val overflowButton: View = findViewById(R.id.constructed_native_ad_overflow_button)
    private val imageView: FLMediaView = findViewById(R.id.constructed_native_ad_image)
    private val bodyView: TextView = findViewById(R.id.constructed_native_ad_excerpt)
    private val advertiserView: TextView = findViewById(R.id.constructed_native_ad_advertiser)
    private val dfpWrapper: View = findViewById(R.id.constructed_native_ad_dfp_wrapper)
    private val dfpMediaView: MediaView = findViewById(R.id.constructed_native_ad_dfp_mediaview)
    private val adChoicesContainer: ViewGroup = findViewById(R.id.constructed_native_ad_choices_container)
    private val publisherLogoContainer: View = findViewById(R.id.constructed_native_ad_publisher_logo_container)
    private val publisherLogo: ImageView = findViewById(R.id.constructed_native_ad_publisher_logo)
    private val playButton: ImageView = findViewById(R.id.dfp_mediaview_play_button)
    private val muteButton: ImageView = findViewById(R.id.dfp_mediaview_mute_button)
    /**
     * Starts invisible with alpha 0 so it only appears once applyScrollOffset fades it in near the
     * fully collapsed state. A tap reports the ad position to the floater listener; with no
     * flintAd position or no listener, the tap does nothing.
     */
    private val dismissButton: View = this.findViewById<View>(R.id.dismiss_button)
            .apply {
                visibility = View.INVISIBLE
                alpha = 0f
                setOnClickListener {
                    adItem.flintAd?.position?.let { position ->
                        floaterDismissListener?.onDismissed(position)
                    }
                }
            }
    private val backgroundView: View = findViewById(R.id.constructed_native_ad_background)
    /**
     * Created in code, not inflated, and sized from the ad choices dimensions; bindAd adds it to
     * adChoicesContainer only for non-dfp ads that supply an adChoicesImage. A tap opens
     * contentItem.adChoicesClickUrl through AdService.
     */
    private val adChoicesView = ImageView(context).apply {
        layoutParams = ViewGroup.LayoutParams(
                resources.getDimensionPixelSize(R.dimen.ad_choices_icon_width),
                resources.getDimensionPixelSize(R.dimen.ad_choices_icon_height)
        )
        setOnClickListener {
            appcompatActivity.let { activity ->
                AdService.openClickUrl(activity, null, contentItem.flintAd, contentItem.adChoicesClickUrl)
            }
        }
    }
    /**
     * Same dimension used for the NativeAdView padding; onLayout subtracts it when computing how
     * much room the collapsed CTA, overflow button and slug have.
     */
    private val padding = resources.getDimensionPixelSize(R.dimen.native_ad_padding)
    private val visibilityTracker = VisibilityTracker(this)
    /**
     * Called from onVisibilityChanged with the new active flag, after the visibility tracker has
     * been told.
     */
    var onPageOffsetChanged: (Boolean) -> Unit = {}
    var onSessionBegun: () -> Unit = {}
    var onSessionEnded: () -> Unit = {}
    /**
     * Read once at construction; it decides both whether the overflow button is shown and whether
     * onLayout shifts the CTA left of it.
     */
    private val showOverflowButton = AdHelper.isAdReportButtonEnabled()
    /**
     * Lower bound on the media aspect ratio. bindAd raises it to 1 for non-video custom-template
     * ads with a maxHeight, so such media is never taller than it is wide.
     */
    private var minAspectRatio = 0f
    private var hasVideo = false
    /**
     * Width divided by height of the media. 0 means unknown, and getImageOrVideoAspectRatio then
     * substitutes a default.
     */
    private var aspectRatio = 1.91f
    /**
     * Set by wrapInNativeAdView; asFloater returns it as the floating view when present.
     */
    private var nativeAdView: NativeAdView? = null
    private var videoPlaying = false
    private var floaterDismissListener: FloaterDismissListener? = null
    /**
     * Y position, computed in onMeasure, where the collapsed media's top should land. It equals
     * the final height minus half the dfpWrapper height, so the half-scaled media sits flush with
     * the bottom edge.
     */
    private var collapseDistance = 0
    /**
     * Starts at 0, so a first applyScrollOffset(0f) returns early; that is harmless because the
     * initial view state already matches offset 0.
     */
    private var lastOffset = 0f
    /**
     * These translation and scale targets are filled in by onLayout and applied by
     * applyScrollOffset; they describe where each control sits when the card is fully collapsed.
     */
    private var imageTranslationY = 0f
    private var ctaTranslationY = 0f
    private var overflowTranslationY = 0f
    private var ctaScale = 1f
    private var overflowScale = 1f
    private var promotedTranslationX = 0f
    private var promotedTranslationY = 0f
    private var promotedScale = 1f
    private var playButtonTranslationY = 0f
    /**
     * Set by the factory; when false, onPause and onResume leave the video controller alone.
     */
    private var shouldHandleVideo = true
    /**
     * Public so callers can force or cancel a resume. onPause sets it if video was playing, and
     * onResume clears it after acting on it.
     */
    var shouldResumeVideo = true
    /**
     * The content item behind the ad (adItem.refersTo); it supplies texts, images, click and
     * tracking URLs. It stays uninitialized when bindAd sees no refersTo.
     */
    private lateinit var contentItem: FeedItem

    /**
     * Animates the card between expanded (offset 0) and collapsed (offset 1) using values
     * precomputed in onLayout. The media scales through interpolate between 1 and 0.5, with a
     * pivot at its top-left, and moves down by offset times imageTranslationY. Title, body, logo
     * and advertiser fade out over 0..0.1; the dismiss button fades in over 0.9..1. Slug, CTA and
     * overflow use the fade-out alpha near 0, fade-in near 1 and alpha 0 between. For example, 0.5
     * hides them, and 0.95 shows them faded in at their collapsed positions.
     */
    private fun applyScrollOffset(offset: Float) {
        if (lastOffset == offset) {
            return
        }
        lastOffset = offset
        val mediaScale = interpolate(offset, 1f, 0.5f)
        // Clamping before progressBetween keeps both fades pinned at their end values outside
        // their windows, so text stays hidden for any offset above 0.1.
        val fadeStart = offset.coerceAtMost(0.1f)
        val fadeEnd = offset.coerceAtLeast(0.9f)
        val fadeOut = 1.0f - (fadeStart).progressBetween(0.0f, 0.1f)
        val fadeIn = (fadeEnd).progressBetween(0.9f, 1.0f)
        // An offset outside 0..1 falls into else, which hides the slug, CTA and overflow button.
        val alpha = when (offset) {
            in 0.0f..0.1f -> fadeOut
            in 0.9f..1.0f -> fadeIn
            else -> 0f
        }
        dfpWrapper.scaleX = mediaScale
        dfpWrapper.scaleY = mediaScale
        dfpWrapper.translationY = offset * imageTranslationY
        setFadeAlpha(titleView, fadeOut)
        setFadeAlpha(bodyView, fadeOut)
        setFadeAlpha(publisherLogoContainer, fadeOut)
        setFadeAlpha(advertiserView, fadeOut)
        promotedTextView.apply {
            // Jumps rather than slides: below or at 0.5 the slug sits in its expanded place, above
            // 0.5 it sits at its collapsed spot beside the dismiss button. The alpha is 0 around
            // the switch, so the jump is not seen.
            translationX = if (offset > 0.5f) promotedTranslationX else 0f
            translationY = if (offset > 0.5f) promotedTranslationY else 0f
            scaleX = if (offset > 0.5f) promotedScale else 1f
            scaleY = if (offset > 0.5f) promotedScale else 1f
            this.alpha = alpha
        }

        if (callToActionView.visibility != View.GONE) {
            callToActionView.apply {
                translationY = if (offset > 0.5f) ctaTranslationY else 0f
                // Unlike the translation, the scale is applied at every offset; ctaScale is 1
                // unless the collapsed row is too narrow for the CTA.
                scaleX = ctaScale
                scaleY = ctaScale
                this.alpha = alpha
            }
        }
        overflowButton.apply {
            translationY = if (offset > 0.5f) overflowTranslationY else 0f
            scaleX = overflowScale
            scaleY = overflowScale
            this.alpha = alpha
        }

        // The play and mute buttons slide linearly with the media so they stay on its shrinking
        // bottom edge.
        if (playButton.visibility != View.GONE) {
            playButton.translationY = offset * playButtonTranslationY
        }
        if (muteButton.visibility != View.GONE) {
            muteButton.translationY = offset * playButtonTranslationY
        }

        setFadeAlpha(dismissButton, fadeIn)
    }

    /**
     * Leaves GONE views untouched so a fade never reveals a view that bindAd or onMeasure removed.
     * A zero fade switches the view to INVISIBLE so it stops taking taps.
     */
    private fun setFadeAlpha(view: View, fade: Float) {
        if (view.visibility != View.GONE) {
            view.alpha = fade
            view.visibility = if (fade != 0f) View.VISIBLE else View.INVISIBLE
        }
    }

    /**
     * Shows custom play and mute buttons only if the controller has custom controls enabled. It
     * always installs lifecycle callbacks that keep videoPlaying and the play icon in sync.
     */
    private fun bindVideoController(controller: VideoController) {
        if (controller.isCustomControlsEnabled) {
            muteButton.visibility = View.VISIBLE
            muteButton.setOnClickListener {
                // The icon is picked from the mute state read before toggling, so it shows the
                // state after the toggle: if currently muted, the icon becomes volume-on and the
                // video is unmuted.
                muteButton.setImageDrawable(
                        context.drawableOf(
                                if (controller.isMuted) {
                                    R.drawable.ic_volume_on
                                } else {
                                    R.drawable.ic_volume_off
                                }
                        )
                )
                controller.mute(!controller.isMuted)
            }
            playButton.visibility = View.VISIBLE
            playButton.setOnClickListener {
                // Relies on videoPlaying, which only the lifecycle callbacks below update, to
                // choose between pause and play.
                if (videoPlaying) {
                    controller.pause()
                } else {
                    controller.play()
                }
            }
        }
        controller.videoLifecycleCallbacks = object : VideoController.VideoLifecycleCallbacks() {
            override fun onVideoEnd() {
                videoPlaying = false
                playButton.setImageDrawable(context.drawableOf(R.drawable.ic_play))
                // The end of the video also dismisses the floater, the same way a tap on the
                // dismiss button does.
                adItem.flintAd?.position?.let { position ->
                    floaterDismissListener?.onDismissed(position)
                }
                super.onVideoEnd()
            }

            override fun onVideoPause() {
                videoPlaying = false
                playButton.setImageDrawable(context.drawableOf(R.drawable.ic_play))
                super.onVideoPause()
            }

            override fun onVideoPlay() {
                videoPlaying = true
                playButton.setImageDrawable(context.drawableOf(R.drawable.ic_pause))
                super.onVideoPlay()
            }

            override fun onVideoStart() {
                videoPlaying = true
                super.onVideoStart()
            }
        }
    }

    /**
     * Handles a tap on one asset of a custom template ad. It opens the content's source URL, fires
     * the click tracking URLs, and then reports the asset name to the ad through performClick.
     */
    private fun performTemplateClick(ad: NativeCustomFormatAd, assetName: String) {
        AdService.openClickUrl(appcompatActivity, null, adItem.flintAd, contentItem.sourceURL)
        AdService.trackClickUrls(
                contentItem.clickValue,
                contentItem.clickTrackingUrls,
                contentItem.flintAd,
                FlipboardManager.instance.isBranchEnabled
        )
        ad.performClick(assetName)
    }

    /**
     * Chooses the ratio onMeasure divides the width by. An unknown ratio of 0 becomes 1.77 for
     * video or 1.91 otherwise, and the result is never below minAspectRatio. Example: a non-video
     * custom template with maxHeight and an image ratio of 0.8 gives max(1, 0.8) = 1.
     */
    private fun getImageOrVideoAspectRatio(): Float {
        val minAspect = minAspectRatio
        val actualAspect = aspectRatio.let {
            if (it == 0f) {
                if (hasVideo) {
                    1.77f
                } else {
                    1.91f
                }
            } else {
                it
            }
        }
        return max(minAspect, actualAspect)
    }

    /**
     * The dfp wrapper wins whenever bindAd made it visible; otherwise the plain image view is
     * measured and laid out, even when it is GONE.
     */
    private fun getImageOrVideoView(): View {
        return if (dfpWrapper.visibility == View.VISIBLE) {
            dfpWrapper
        } else {
            imageView
        }
    }

    private fun setOnFloaterDismissListener(listener: FloaterDismissListener) {
        floaterDismissListener = listener
    }

    /**
     * The returned host captures the view once when created: the NativeAdView if
     * wrapInNativeAdView already ran, else this view. Offsets, collapse distance and dismiss
     * listener all forward to this instance.
     */
    fun asFloater(): FloaterHost<NativeAdItemView> {
        return object : FloaterHost<NativeAdItemView> {
            private val viewGroup: ViewGroup = nativeAdView ?: this@NativeAdItemView

            override fun applyOffset(offset: Float) {
                this@NativeAdItemView.applyScrollOffset(offset)
            }

            override fun getView(): ViewGroup {
                return viewGroup
            }

            override fun getCollapseDistance(): Int {
                return this@NativeAdItemView.collapseDistance
            }

            override fun setOnFloaterDismissListener(listener: FloaterDismissListener) {
                this@NativeAdItemView.setOnFloaterDismissListener(listener)
            }
        }
    }

    /**
     * Binds a feed item whose refersTo holds the ad content. When refersTo is null, only adItem is
     * stored and the views keep their previous state. Every optional view is first hidden or
     * cleared, so each bind starts from the same state. The dfp path, chosen when a unified ad
     * exists or the content is a custom template, then shows media and logo. The other path shows
     * an image, ad choices icon and logo from URLs.
     */
    fun bindAd(item: FeedItem, section: Section?) {
        adItem = item
        item.refersTo?.let { content ->
            contentItem = content

            val isDfpAd = adItem.dfpUnifiedNativeAd != null || contentItem.isDfpCustomTemplateAd
            // The advertiser label comes from authorDisplayName for dfp ads, sponsor for native
            // ads, or an author line built by AvatarDrawables for anything else.
            val authorName = if (isDfpAd) {
                contentItem.authorDisplayName
            } else {
                if (item.isNativeAd) {
                    contentItem.sponsor
                } else {
                    AvatarDrawables.authorLine(
                            context,
                            null,
                            contentItem,
                            context.colorOf(R.color.text_secondary),
                            true,
                            false,
                            true
                    )
                }
            }

            if (contentItem.isDfpCustomTemplateAd && maxHeight != null) {
                // Compares with false, so a null flintAd or null flag leaves minAspectRatio
                // unchanged.
                if (adItem.flintAd?.isDfpVideoAd == false) {
                    minAspectRatio = 1f
                }
            }

            titleView.bindText(contentItem.strippedTitle)
            bodyView.bindText(contentItem.strippedExcerptText ?: contentItem.subtitle)
            callToActionView.bindText(contentItem.callToActionText)
            promotedTextView.setText(
                    context.getString(
                            if (contentItem.isDfpCustomTemplateAd) {
                                R.string.ad_slug_custom_template
                            } else {
                                R.string.ad_slug
                            }
                    )
            )
            imageView.apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
                clear()
                visibility = View.GONE
            }
            dfpWrapper.visibility = View.GONE
            publisherLogoContainer.visibility = View.GONE
            advertiserView.visibility = View.GONE
            adChoicesContainer.removeAllViews()
            adChoicesContainer.visibility = View.GONE
            muteButton.visibility = View.GONE
            playButton.visibility = View.GONE
            backgroundView.visibility = View.GONE
            // Set on each bind so the overflow button matches the config read at construction; its
            // click opens the report dialog for this section and item.
            overflowButton.visibility = if (showOverflowButton) View.VISIBLE else View.GONE
            val availableImage = contentItem.availableImage
            overflowButton.setOnClickListener {
                AdHelper.showReportAdDialog(appcompatActivity, section, item, this)
            }

            if (isDfpAd) {
                advertiserView.bindText(authorName)

                // Unified native ad path
                adItem.dfpUnifiedNativeAd?.let { unifiedAd ->
                    val media = unifiedAd.mediaContent
                    // Video ads use the media's own ratio, fall back to the content image's ratio,
                    // and finally to 0, which getImageOrVideoAspectRatio turns into 1.77.
                    // Non-video unified ads still show the dfp wrapper, so the SDK media view
                    // renders the image.
                    if (media != null && media.hasVideoContent()) {
                        hasVideo = true
                        val controller = media.videoController
                        bindVideoController(controller)
                        dfpWrapper.visibility = View.VISIBLE
                        aspectRatio = if (media.aspectRatio == 0f) {
                            availableImage?.aspectRatio() ?: 0f
                        } else {
                            media.aspectRatio
                        }
                    } else {
                        dfpWrapper.visibility = View.VISIBLE
                        availableImage?.let {
                            aspectRatio = it.aspectRatio()
                        }
                    }

                    // The ad's icon, when present, fills the publisher logo; wrapInNativeAdView
                    // later registers it as the icon view only if this made the container visible.
                    unifiedAd.icon?.uri?.let { uri ->
                        publisherLogoContainer.visibility = View.VISIBLE
                        ImageManager.newBuilder(context).loadUrl(uri.toString()).into(publisherLogo)
                    }
                }

                // Custom template ads handle clicks on each asset themselves
                adItem.dfpNativeCustomTemplateAd?.let { customAd ->
                    availableImage?.let { image ->
                        imageView.visibility = View.VISIBLE
                        ImageManager.newBuilder(context).asDrawable().placeholder(R.drawable.image_placeholder).loadImage(image).into(imageView)
                        aspectRatio = image.aspectRatio()
                        imageView.setOnClickListener {
                            performTemplateClick(customAd, "image")
                        }
                    }

                    contentItem.authorImage?.let { author ->
                        ImageManager.newBuilder(context).loadImage(author).into(publisherLogo)
                        publisherLogoContainer.visibility = View.VISIBLE
                        publisherLogo.setOnClickListener {
                            performTemplateClick(customAd, "logo")
                        }
                    }

                    titleView.setOnClickListener {
                        performTemplateClick(customAd, "headline")
                    }

                    callToActionView.setOnClickListener {
                        performTemplateClick(customAd, "call_to_action")
                    }

                    bodyView.setOnClickListener {
                        performTemplateClick(customAd, "body")
                    }

                    advertiserView.setOnClickListener {
                        performTemplateClick(customAd, "advertiser")
                    }

                    backgroundView.setOnClickListener {
                        performTemplateClick(customAd, "headline")
                    }
                }

                // The background only catches taps when whitespace taps are allowed by config;
                // wrapInNativeAdView uses the same setting to choose the headline view.
                backgroundView.visibility = if (ConfigSettingProvider.getSetting().disableWhitespaceTapsInDFPNativeAds) {
                    View.GONE
                } else {
                    View.VISIBLE
                }
            } else {
                advertiserView.bindText(authorName)
                availableImage?.let { image ->
                    imageView.visibility = View.VISIBLE
                    ImageManager.newBuilder(context).asDrawable().placeholder(R.drawable.image_placeholder).loadImage(image).into(imageView)
                    aspectRatio = image.aspectRatio()
                }

                // The ad choices icon is added only on this path, and bindAd's removeAllViews on
                // the next bind takes it out again, so it is never added twice.
                contentItem.adChoicesImage?.let { imageUrl ->
                    adChoicesContainer.visibility = View.VISIBLE
                    adChoicesContainer.addView(adChoicesView)
                    ImageManager.newBuilder(context).asDrawable().loadUrl(imageUrl).into(adChoicesView)
                }

                contentItem.logoUrl?.let { logoUrl ->
                    ImageManager.newBuilder(context).loadUrl(logoUrl).into(publisherLogo)
                    publisherLogoContainer.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Passes the change to the visibility tracker, then the page-offset callback, and returns the
     * flag unchanged.
     */
    override fun onVisibilityChanged(active: Boolean): Boolean {
        visibilityTracker.onVisibilityChanged(active)
        onPageOffsetChanged(active)
        return active
    }

    /**
     * Pauses video only when this view manages playback, and remembers to resume if it was
     * playing. It then reports viewed time using the supplied timestamp. It reads contentItem, so
     * it needs a prior bindAd with content.
     */
    override fun onPause(timeMillis: Long) {
        if (shouldHandleVideo) {
            adItem.dfpMediaContent?.videoController?.pause()
            if (videoPlaying) {
                shouldResumeVideo = true
            }
        }

        contentItem.adMetricValues?.viewed?.let { viewed ->
            AdService.trackViewed(viewed, timeMillis, null, null, false)
        }
        onSessionEnded()
    }

    /**
     * Wraps this view in a NativeAdView and registers the bound views as its assets. Because it
     * checks the current visibility of the media and logo, it must follow bindAd. Own background
     * is cleared since the wrapper now draws the background color and padding around this view.
     */
    fun wrapInNativeAdView(): NativeAdView {
        setBackgroundResource(0)
        return NativeAdView(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            )
            val padding = context.resources.getDimensionPixelSize(R.dimen.native_ad_padding)
            setPadding(padding, padding, padding, padding)
            setBackgroundColor(context.colorOf(R.color.background_primary))
            addView(this@NativeAdItemView)
            // With whitespace taps allowed, the full-size background is registered as the
            // headline, so a tap anywhere on blank space counts as a headline click.
            if (!ConfigSettingProvider.getSetting().disableWhitespaceTapsInDFPNativeAds) {
                headlineView = backgroundView
            } else {
                headlineView = titleView
            }
            callToActionView = this@NativeAdItemView.callToActionView
            bodyView = this@NativeAdItemView.bodyView

            if (dfpWrapper.visibility == View.VISIBLE) {
                mediaView = dfpMediaView
            }
            advertiserView = this@NativeAdItemView.advertiserView
            if (publisherLogoContainer.visibility == View.VISIBLE) {
                iconView = publisherLogo
            }
            nativeAdView = this
        }
    }

    /**
     * Plays only if a pause recorded a resume (or the flag was left true) and this view handles
     * video. It then clears the flag, so a second resume without a pause does nothing.
     */
    override fun onResume() {
        if (shouldResumeVideo && shouldHandleVideo) {
            adItem.dfpMediaContent?.videoController?.play()
        }
        shouldResumeVideo = false
        onSessionBegun()
    }

    /**
     * Stacks children top to bottom: background, optional slug row, media, title and body. A
     * bottom row of logo, advertiser, overflow button and CTA is pinned to the bottom padding
     * edge. Start and end mirror in RTL. The method also computes the collapsed-state targets used
     * by applyScrollOffset, which depend on final positions, so they cannot be computed in
     * onMeasure.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val paddingStart = paddingLeft
        var y = paddingTop
        val paddingEnd = right - left - paddingRight
        val paddingBottom = bottom - top - this.paddingBottom
        val isRtl = layoutDirection == View.LAYOUT_DIRECTION_RTL
        val startX = if (isRtl) paddingEnd else paddingStart

        // Layout background
        MarginViewGroup.HELPER.layoutChildAtTop(backgroundView, y, paddingStart, paddingEnd, Gravity.CENTER_HORIZONTAL)

        // Read before y advances so ad choices can use the media's top margin when the slug is not
        // on top.
        val imageOrVideoLayoutParams = getImageOrVideoView().layoutParams as ViewGroup.MarginLayoutParams

        if (sponsoredSlugOnTop) {
            // Sponsored slug above media
            val slugHeight = MarginViewGroup.HELPER.layoutChildAtTop(promotedTextView, y, paddingStart, paddingEnd, Gravity.START)
            // Ad choices next to sponsored slug
            MarginViewGroup.HELPER.layoutChildAtTop(
                    adChoicesContainer,
                    y,
                    paddingStart + promotedTextView.measuredWidth,
                    paddingEnd,
                    GravityCompat.END
            )
            // Only the slug height advances y; the ad choices container shares the slug's row,
            // anchored to the end.
            y += slugHeight
        } else {
            // Ad choices above media
            MarginViewGroup.HELPER.layoutChildAtTop(
                    adChoicesContainer,
                    y + imageOrVideoLayoutParams.topMargin,
                    paddingStart,
                    paddingEnd,
                    GravityCompat.END
            )
        }

        // Layout image or video
        y += MarginViewGroup.HELPER.layoutChildAtTop(getImageOrVideoView(), y, paddingStart, paddingEnd, Gravity.CENTER_HORIZONTAL)

        // Play and mute are anchored to the media's bottom edge, with mute placed right after
        // play, so they overlay the media rather than taking vertical space.
        MarginViewGroup.HELPER.layoutChildAtBottom(
                playButton,
                getImageOrVideoView().bottom,
                getImageOrVideoView().left,
                getImageOrVideoView().right,
                GravityCompat.START
        )

        MarginViewGroup.HELPER.layoutChildAtBottom(
                muteButton,
                getImageOrVideoView().bottom,
                playButton.right,
                getImageOrVideoView().right,
                GravityCompat.START
        )

        // Layout title
        y += MarginViewGroup.HELPER.layoutChildAtTop(titleView, y, paddingStart, paddingEnd, Gravity.START)

        // Layout body under title
        y += MarginViewGroup.HELPER.layoutChildAtTop(bodyView, y, paddingStart, paddingEnd, Gravity.START)

        if (sponsoredSlugOnTop) {
            // Bottom row: logo, advertiser, overflow button and CTA
            val maxHeight = maxOf(
                    MarginViewGroup.HELPER.getOuterHeight(publisherLogoContainer),
                    MarginViewGroup.HELPER.getOuterHeight(advertiserView),
                    MarginViewGroup.HELPER.getOuterHeight(callToActionView),
                    MarginViewGroup.HELPER.getOuterHeight(overflowButton)
            )
            // The row is as tall as its tallest member and ends at the bottom padding edge, so any
            // slack from a forced height sits between body and row.
            val top = paddingBottom - maxHeight

            // Advertiser image + advertiser on the left
            val advertiserRightSide = startX + MarginViewGroup.HELPER.layoutAtStart(
                    publisherLogoContainer,
                    startX,
                    top,
                    paddingBottom,
                    Gravity.CENTER_VERTICAL,
                    isRtl
            )

            MarginViewGroup.HELPER.layoutAtStart(
                    advertiserView,
                    advertiserRightSide,
                    top,
                    paddingBottom,
                    Gravity.CENTER_VERTICAL,
                    isRtl
            )

            // In RTL the end edge is the left padding edge, so the CTA boundary moves right by the
            // overflow width instead of left.
            var ctaRightSide = if (isRtl) paddingStart else paddingEnd
            // Report ad button on the right side
            MarginViewGroup.HELPER.layoutAtEnd(
                    overflowButton,
                    ctaRightSide,
                    top,
                    paddingBottom,
                    Gravity.CENTER_VERTICAL,
                    isRtl
            )
            if (showOverflowButton) {
                // The CTA shifts past the overflow button only when it is shown; with the button
                // GONE, the CTA takes the end edge.
                ctaRightSide += if (isRtl) overflowButton.width else -overflowButton.width
            }

            // CTA next to the overflow button on the right side
            MarginViewGroup.HELPER.layoutAtEnd(
                    callToActionView,
                    ctaRightSide,
                    top,
                    paddingBottom,
                    Gravity.CENTER_VERTICAL,
                    isRtl
            )
        } else {
            // Here the slug stacks under the advertiser, so their heights add up when sizing the
            // row.
            val maxHeight = maxOf(
                    MarginViewGroup.HELPER.getOuterHeight(publisherLogoContainer),
                    MarginViewGroup.HELPER.getOuterHeight(advertiserView) + MarginViewGroup.HELPER.getOuterHeight(promotedTextView),
                    MarginViewGroup.HELPER.getOuterHeight(callToActionView),
                    MarginViewGroup.HELPER.getOuterHeight(overflowButton)
            )
            val top = paddingBottom - maxHeight

            // Advertiser image + advertiser on the left
            val advertiserRightSide = startX + MarginViewGroup.HELPER.layoutAtStart(
                    publisherLogoContainer,
                    startX,
                    top,
                    paddingBottom,
                    Gravity.CENTER_VERTICAL,
                    isRtl
            )
            // Centers the advertiser-plus-slug stack in the row. Example: row 60, advertiser 20,
            // slug 16 gives offset 12, so the advertiser starts at top+12 and the slug ends 12
            // above the bottom edge.
            val offset = (maxHeight - MarginViewGroup.HELPER.getOuterHeight(advertiserView) - MarginViewGroup.HELPER.getOuterHeight(promotedTextView)) / 2
            MarginViewGroup.HELPER.layoutAtStart(
                    advertiserView,
                    advertiserRightSide,
                    top + offset,
                    paddingBottom,
                    Gravity.TOP,
                    isRtl
            )
            MarginViewGroup.HELPER.layoutAtStart(
                    promotedTextView,
                    advertiserRightSide,
                    top,
                    paddingBottom - offset,
                    Gravity.BOTTOM,
                    isRtl
            )

            var ctaRightSide = if (isRtl) paddingStart else paddingEnd
            // Report ad button on the right side
            MarginViewGroup.HELPER.layoutAtEnd(
                    overflowButton,
                    ctaRightSide, top,
                    paddingBottom,
                    Gravity.CENTER_VERTICAL,
                    isRtl
            )
            if (showOverflowButton) {
                ctaRightSide += if (isRtl) overflowButton.width else -overflowButton.width
            }

            // CTA next to the overflow button on the right side
            MarginViewGroup.HELPER.layoutAtEnd(
                    callToActionView,
                    ctaRightSide,
                    top,
                    paddingBottom,
                    Gravity.CENTER_VERTICAL,
                    isRtl
            )
        }

        // The dismiss button and collapsed slug share a row starting at collapseDistance, as tall
        // as the taller of the two; the button is centered in it at the right.
        val height = max(promotedTextView.height, dismissButton.height)
        MarginViewGroup.HELPER.layoutChildAtTop(
                dismissButton,
                collapseDistance + (height - dismissButton.height) / 2,
                paddingStart,
                paddingEnd,
                Gravity.RIGHT
        )

        // These values will be needed for transitioning ad -> floating video player
        imageTranslationY = (collapseDistance - dfpWrapper.top).toFloat()
        // Moves the CTA so its bottom meets the view's bottom edge; its pivot is the bottom-end
        // corner set in onMeasure.
        ctaTranslationY = (bottom - top - callToActionView.bottom).toFloat()
        // Room left for the collapsed CTA beside the half-width media. Example: width 1000, media
        // 900 wide, padding 20 gives 530, so a 600-wide CTA scales to about 0.88.
        val exclusiveStartPosition = width.toFloat() - dfpWrapper.width * 0.5f - padding
        ctaScale = if (exclusiveStartPosition < callToActionView.width) {
            exclusiveStartPosition / callToActionView.width.toFloat()
        } else {
            1f
        }
        val exclusiveEndPosition = width.toFloat() - dfpWrapper.width * 0.5f - padding
        // The overflow button also moves to the bottom edge and uses the same room test as the
        // CTA.
        overflowTranslationY = (bottom - top - overflowButton.bottom).toFloat()
        overflowScale = if (exclusiveEndPosition < overflowButton.width) {
            exclusiveStartPosition / overflowButton.width.toFloat()
        } else {
            1f
        }
        // Moves the slug's right edge to one padding left of the dismiss button, and vertically
        // centers it in the dismiss row.
        promotedTranslationX = (dismissButton.left - padding - promotedTextView.right).toFloat()
        promotedTranslationY = (collapseDistance + (height - promotedTextView.height) / 2 - promotedTextView.top).toFloat()
        // Room for the collapsed slug is the space from the half-width media to one padding left
        // of the dismiss button; a wider slug is scaled to fit.
        promotedScale = if ((dismissButton.left - padding - dfpWrapper.width * 0.5f - padding) < promotedTextView.width) {
            (dismissButton.left - padding - dfpWrapper.width * 0.5f - padding) / promotedTextView.width
        } else {
            1f
        }
        // The media's bottom moves by its own translation minus the half height lost to scaling,
        // so the play and mute buttons use this to stay on that edge.
        playButtonTranslationY = imageTranslationY - dfpWrapper.height * 0.5f
    }

    /**
     * A non-null maxHeight replaces the parent's height spec with an AT_MOST bound. Small children
     * are measured first; their heights are reserved, and the media gets what is left. The body
     * then gets only whole lines that still fit. The final height also fixes collapseDistance and
     * the pivots used by applyScrollOffset.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var heightMeasureSpec = heightMeasureSpec
        maxHeight?.let {
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(it, View.MeasureSpec.AT_MOST)
        }
        val availableWidth = View.MeasureSpec.getSize(widthMeasureSpec)
        val availableHeight = View.MeasureSpec.getSize(heightMeasureSpec)
        val widthWithoutPadding = availableWidth - paddingLeft - paddingRight
        val heightWithoutPadding = availableHeight - paddingTop - paddingBottom
        // Measure ad choices first
        measureChildNoMargins(adChoicesContainer, widthMeasureSpec, heightMeasureSpec)
        measureChildWithMargins(muteButton, widthMeasureSpec, widthMeasureSpec, heightMeasureSpec, 0)
        measureChildWithMargins(playButton, widthMeasureSpec, widthMeasureSpec, heightMeasureSpec, 0)
        measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, 0)
        // The title's height counts as used height for the bottom-row children measured next.
        var y = MarginViewGroup.HELPER.getOuterHeight(titleView)
        measureChildWithMargins(publisherLogoContainer, widthMeasureSpec, 0, heightMeasureSpec, y)
        measureChildWithMargins(callToActionView, widthMeasureSpec, 0, heightMeasureSpec, y)
        measureChildWithMargins(overflowButton, widthMeasureSpec, 0, heightMeasureSpec, y)
        val finalHeight = if (sponsoredSlugOnTop) {
            measureChildWithMargins(promotedTextView, widthMeasureSpec, 0, heightMeasureSpec, y)
            y += MarginViewGroup.HELPER.getOuterHeight(promotedTextView)
            // The advertiser is measured against the width left over after the logo, CTA and
            // overflow button, so the whole bottom row fits on one line.
            val advertiserWidth = MarginViewGroup.HELPER.getOuterWidth(publisherLogoContainer) + MarginViewGroup.HELPER.getOuterWidth(callToActionView) + MarginViewGroup.HELPER.getOuterWidth(overflowButton)
            measureChildWithMargins(advertiserView, widthMeasureSpec, advertiserWidth, heightMeasureSpec, y)
            maxOf(
                    MarginViewGroup.HELPER.getOuterHeight(publisherLogoContainer),
                    MarginViewGroup.HELPER.getOuterHeight(advertiserView),
                    MarginViewGroup.HELPER.getOuterHeight(callToActionView),
                    MarginViewGroup.HELPER.getOuterHeight(overflowButton)
            )
        } else {
            val usedWidth = MarginViewGroup.HELPER.getOuterWidth(publisherLogoContainer) + MarginViewGroup.HELPER.getOuterWidth(callToActionView) +
                    MarginViewGroup.HELPER.getOuterWidth(overflowButton)
            measureChildWithMargins(advertiserView, widthMeasureSpec, usedWidth, heightMeasureSpec, y)
            measureChildWithMargins(promotedTextView, widthMeasureSpec, usedWidth, heightMeasureSpec, y)
            maxOf(
                    MarginViewGroup.HELPER.getOuterHeight(publisherLogoContainer),
                    MarginViewGroup.HELPER.getOuterHeight(advertiserView) + MarginViewGroup.HELPER.getOuterHeight(promotedTextView),
                    MarginViewGroup.HELPER.getOuterHeight(callToActionView),
                    MarginViewGroup.HELPER.getOuterHeight(overflowButton)
            )
        }
        y += finalHeight
        // Width over aspect ratio, rounded. Example: 1000 px of content at 1.91 gives 524 px of
        // media height.
        var imageHeight = (widthWithoutPadding / getImageOrVideoAspectRatio()).roundToInt()
        if (View.MeasureSpec.getMode(heightMeasureSpec) != View.MeasureSpec.UNSPECIFIED) {
            // Don't make the image taller than can fit in the container.
            val imageOrVideoLayoutParams = getImageOrVideoView().layoutParams as ViewGroup.MarginLayoutParams
            // Under a bounded height the media gets at most the space left after title, slug and
            // bottom row, minus its margins. This can be 0 or negative when those rows already
            // fill the bound.
            imageHeight = (heightWithoutPadding - y - imageOrVideoLayoutParams.topMargin - imageOrVideoLayoutParams.bottomMargin).coerceAtMost(imageHeight)
        }
        getImageOrVideoView().measure(
                View.MeasureSpec.makeMeasureSpec(widthWithoutPadding, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(imageHeight, View.MeasureSpec.EXACTLY)
        )
        y += MarginViewGroup.HELPER.getOuterHeight(getImageOrVideoView())

        if (View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.UNSPECIFIED) {
            measureChildNoMargins(bodyView, widthMeasureSpec, heightMeasureSpec)
            y += MarginViewGroup.HELPER.getOuterHeight(bodyView)
        } else {
            val bodyViewLayoutParams = bodyView.layoutParams as ViewGroup.MarginLayoutParams
            // Integer division gives the number of whole lines that fit. Example: 100 px left with
            // a 40 px line height gives 2 lines; below 1 line the body is set to GONE.
            val bodyMaxLines = (heightWithoutPadding - y - bodyViewLayoutParams.topMargin - bodyViewLayoutParams.bottomMargin) / bodyView.lineHeight
            if (bodyMaxLines < 1) {
                bodyView.visibility = View.GONE
            } else {
                bodyView.maxLines = bodyMaxLines
                measureChildWithMargins(bodyView, widthMeasureSpec, 0, heightMeasureSpec, y)
                y += MarginViewGroup.HELPER.getOuterHeight(bodyView)
            }
        }

        measureChildNoMargins(dismissButton, widthMeasureSpec, heightMeasureSpec)

        val height = paddingTop + paddingBottom + y
        val finalFinalHeight = View.resolveSize(height, heightMeasureSpec)
        // Example: final height 800 with a 400 px media wrapper gives 600, where the half-scaled
        // wrapper, 200 tall, ends exactly at the bottom.
        collapseDistance = finalFinalHeight - (dfpWrapper.measuredHeight * 0.5f).toInt()

        // The media shrinks toward its top-left, while the CTA, overflow and slug shrink toward
        // their end side. These pivots use the widths from the previous layout pass.
        dfpWrapper.pivotX = 0f
        dfpWrapper.pivotY = 0f
        callToActionView.pivotX = callToActionView.width.toFloat()
        callToActionView.pivotY = callToActionView.height.toFloat()
        overflowButton.pivotX = overflowButton.width.toFloat()
        overflowButton.pivotY = overflowButton.height.toFloat()
        promotedTextView.pivotX = promotedTextView.width.toFloat()
        promotedTextView.pivotY = promotedTextView.height.toFloat() * 0.5f

        // Background is measured to the full height of the item
        measureChildNoMargins(backgroundView, widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(finalFinalHeight, View.MeasureSpec.EXACTLY))
        // Takes the full available width no matter the mode, with the height resolved against the
        // (possibly maxHeight) spec.
        setMeasuredDimension(availableWidth, finalFinalHeight)
    }

    companion object Factory {
        /** This factory, for callers that reach it as `NativeAdItemView.FACTORY`. */
        val FACTORY: Factory
            get() = this

        /**
         * Builds a view that matches the parent's width and wraps its height. shouldHandleVideo
         * defaults to false here, so by default the view does not pause or resume video itself.
         */
        fun create(
                context: Context,
                layoutResId: Int = R.layout.native_ad_item,
                sponsoredSlugOnTop: Boolean = false,
                shouldHandleVideoPlayAndPause: Boolean = false,
                maxHeight: Int? = null
        ): NativeAdItemView {
            return NativeAdItemView(context, layoutResId, sponsoredSlugOnTop, maxHeight).apply {
                layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                )
                shouldHandleVideo = shouldHandleVideoPlayAndPause
            }
        }
    }
}
