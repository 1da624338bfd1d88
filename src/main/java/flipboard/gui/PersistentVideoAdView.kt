/*
 * Shows a VAST video ad inline with a caption, label, call-to-action, report and dismiss controls,
 * and shrinks it into a compact row as a collapse ratio goes from 0 to 1. bindAd supplies the ad,
 * loads its selected media file and may open a verification session. onMeasure then sets
 * collapseDistance, and onLayout derives the per-view translation and scale targets that
 * updateCollapseProgress interpolates against, so the measure and layout passes must run before
 * collapse updates look right. Player callbacks, the shared firedQuartileMetrics flags and the
 * full-screen launch all report tracking through AdHelper and AdService, and dismissal goes both
 * to the FloaterDismissListener and to AdManager.
 */
package flipboard.gui

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.exoplayer2.ui.PlayerView
import app.ads.MediaAdSession
import ads.VastUtils
import callbacks.AdItemCallbacks
import core.R
import extensions.clamp
import util.resolveColor
import extensions.setTextOrGone
import flipboard.gui.board.AdHelper
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.AdService
import flipboard.service.AdManager
import flipboard.service.ConfigSettingStore
import flipboard.service.FlipboardManager
import flipboard.service.Section
import app.ads2.VideoLauncher
import app.ads2.VisibilityTracker
import util.findActivity
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Everything below the collapse ratio is computed in onMeasure and onLayout from real child sizes,
 * so these fields only hold valid values after a layout pass.
 */
class PersistentVideoAdView(context: Context, layoutId: Int) : MarginViewGroup(context), AdItemCallbacks, VisibilityTracker.Listener, FloaterHost<PersistentVideoAdView> {
    private lateinit var videoPlayerView: PlayerView
    private lateinit var videoController: VideoController
    private lateinit var playButton: View
    private lateinit var loadingIndicator: View
    private lateinit var videoContainer: FrameLayout
    private lateinit var progressBar: FLProgressBar
    private lateinit var captionView: TextView
    private lateinit var labelView: TextView
    private lateinit var ctaView: TextView
    private lateinit var overflowButton: View
    private lateinit var dismissButton: View
    private lateinit var section: Section
    private lateinit var adItem: FeedItem
    private lateinit var videoUrl: String
    private lateinit var adManager: AdManager
    /**
     * Quartile flags shared between inline progress tracking and the full-screen player, so a
     * quartile fired in one is not fired again in the other.
     */
    private lateinit var firedQuartileMetrics: BooleanArray
    /**
     * Exists only when the ad carries verification scripts and its impression was not yet logged;
     * cleared again in onEnded.
     */
    private var verificationSession: MediaAdSession? = null
    private val visibilityHandler = VisibilityTracker(this)
    private var muted = false
    private var progress = 0.0f
    private val spacing = resources.getDimensionPixelSize(R.dimen.persistent_video_ad_spacing)
    private var collapseDistance = 0
    private var labelTranslationX = 0.0f
    private var labelTranslationY = 0.0f
    private var ctaScaleX = 1.0f
    private var ctaTranslationY = 0.0f
    private var overflowTranslationY = 0.0f
    private var videoTranslationY = 0.0f
    private var progressTranslationY = 0.0f
    /**
     * Lets repeated calls with the same ratio return without touching any view.
     */
    private var lastCollapseRatio = 0.0f
    private var dismissListener: FloaterDismissListener? = null
    private val reportButtonEnabled: Boolean
    private val selfView = this

    /**
     * Worked example: at ratio 0.5, scale is 0.75 and the video moves half of videoTranslationY.
     * At ratio 0.05, alpha and selectedAlpha are both 0.5. At ratio 0.95, invAlpha is 0.5. Between
     * 0.1 and 0.9, the label, CTA and overflow button have alpha 0 and the dismiss button is
     * hidden.
     */
    override fun updateCollapseProgress(ratio: Float) {
        if (lastCollapseRatio == ratio) {
            return
        }
        lastCollapseRatio = ratio
        // Scale from 1.0 to 0.5 as panel goes from expanded to collapsed.
        val scale = 1.0f - 0.5f * ratio
        // Fade out UI elements during the first 10% of collapse.
        val alpha = 1.0f - clamp(ratio.coerceAtMost(0.1f), 0f, 0.1f) / 0.1f
        // Fade in dismiss button during the last 10% of collapse.
        val invAlpha = 1.0f - clamp(1.0f - ratio, 0f, 0.1f) / 0.1f
        val selectedAlpha = if (ratio in (0.0f..0.1f)) {
            alpha
        } else if (ratio in 0.9f..1.0f) {
            invAlpha
        } else {
            0.0f
        }
        videoContainer.scaleX = scale
        videoContainer.scaleY = scale
        videoContainer.translationY = videoTranslationY * ratio
        progressBar.scaleX = scale
        progressBar.translationY = progressTranslationY * ratio
        // Views hidden with GONE because they have no content stay GONE; only shown views switch
        // between VISIBLE and INVISIBLE.
        if (captionView.visibility != View.GONE) {
            captionView.alpha = alpha
            captionView.visibility = if (alpha == 0.0f) View.INVISIBLE else View.VISIBLE
        }
        if (labelView.visibility != View.GONE) {
            // The label jumps rather than slides: it keeps its place up to ratio 0.5, then takes
            // its full collapsed offset and scale in one step.
            labelView.translationX =
                if (ratio <= 0.5f) 0.0f else labelTranslationX
            labelView.translationY =
                if (ratio <= 0.5f) 0.0f else labelTranslationY
            labelView.scaleX = if (ratio <= 0.5f) 1.0f else ctaScaleX
            labelView.scaleY = if (ratio <= 0.5f) 1.0f else ctaScaleX
            labelView.alpha = selectedAlpha
        }
        if (ctaView.visibility != View.GONE) {
            ctaView.translationY = ctaTranslationY * ratio
            ctaView.alpha = selectedAlpha
            ctaView.visibility = if (selectedAlpha == 0.0f) View.INVISIBLE else View.VISIBLE
        }
        if (reportButtonEnabled) {
            overflowButton.translationY = overflowTranslationY * ratio
            overflowButton.alpha = selectedAlpha
            overflowButton.visibility = if (selectedAlpha == 0.0f) View.INVISIBLE else View.VISIBLE
        }
        dismissButton.alpha = invAlpha
        dismissButton.visibility = if (invAlpha == 0.0f) View.INVISIBLE else View.VISIBLE
    }

    init {
        // Read once at construction, so a settings change only affects views created after it.
        reportButtonEnabled = !ConfigSettingStore.setting.disableAdReportButton
        LayoutInflater.from(context).inflate(layoutId, this)
        val padding = resources.getDimensionPixelSize(R.dimen.persistent_video_ad_padding)
        setPadding(0, padding, 0, padding)
        setBackgroundColor(resolveColor(context, R.attr.persistentVideoBackground))
        videoPlayerView = findViewById(R.id.persistent_video_ad_video_player_view)
        playButton = findViewById(R.id.persistent_video_ad_video_play_button)
        loadingIndicator = findViewById(R.id.persistent_video_ad_video_loading_indicator)
        videoController = VideoController(videoPlayerView, loadingIndicator, playButton)
        videoContainer = findViewById(R.id.persistent_video_ad_video_container)
        // Stops inline playback and reopens the ad full screen from the current position with the
        // shared quartile flags. When that screen returns, its flags replace the local ones, the
        // inline player seeks to where it stopped, and a completed playback dismisses the floater.
        videoContainer.setOnClickListener {
            videoController.stop()
            VideoLauncher.launchAdVideoAnimated(
                findActivity(videoContainer), videoContainer, adItem, videoUrl, adItem.videoInfo?.metric_values,
                false, videoController.currentPosition().toInt(), firedQuartileMetrics, section
            ) { intent ->
                intent?.extras?.let { extras ->
                    extras.getBooleanArray("video_fired_imp")?.also {
                        firedQuartileMetrics = it
                    }
                    videoController.seekTo(extras.getInt("vast_seek_to"))
                    if (extras.getBoolean("result_data_playback_completed")) {
                        adItem.flintAd?.position?.also {
                            dismissListener?.onDismissed(it)
                        }
                    }
                }
            }
            AdHelper.trackTapToExpand(
                adItem.videoInfo?.metric_values,
                adItem.flintAd, verificationSession, VastUtils.getTrackingEvents(adItem.VAST), adManager.isFromBriefing
            )
        }
        progressBar = findViewById(R.id.persistent_video_ad_progress)
        captionView = findViewById(R.id.persistent_video_ad_caption)
        labelView = findViewById(R.id.persistent_video_ad_label)
        ctaView = findViewById(R.id.persistent_video_ad_cta)
        // Stops the video before the click is tracked and handled, so audio does not continue
        // behind whatever the click opens.
        ctaView.setOnClickListener {
            videoController.stop()
            AdService.trackClick(adItem.clickValue, VastUtils.getClickUrls(adItem.VAST), adItem.flintAd, true)
            AdService.handleClick(findActivity(ctaView), null, adItem.flintAd, VastUtils.getClickTrackers(adItem.VAST))
        }
        overflowButton = findViewById(R.id.persistent_video_ad_overflow)
        overflowButton.setOnClickListener {
            AdHelper.showReportAdDialog(findActivity(overflowButton), section, adItem, overflowButton)
        }
        dismissButton = findViewById(R.id.persistent_video_ad_dismiss)
        // Starts hidden to match a ratio of 0, where invAlpha is 0.
        dismissButton.visibility = View.INVISIBLE
        dismissButton.alpha = 0.0f
        // Notifies both the floater host and the AdManager, then logs the progress bar value at
        // the moment of dismissal.
        dismissButton.setOnClickListener {
            adItem.flintAd?.position?.also {
                dismissListener?.onDismissed(it)
            }
            adManager.onPersistentAdDismissed()
            FlipboardManager.instance.analytics.logEvent("persistent_video_ad_dismissed", Bundle().apply {
                putInt("progress", progressBar.progress.toInt())
            })
        }
    }

    /**
     * The controller is reset before the early returns, so an ad with no item or no usable media
     * file leaves the previous video unloaded while the other fields keep their old values. adItem
     * and videoUrl are lateinit, so the click handlers and callbacks that read them need a bind
     * that got past both returns.
     */
    fun bindAd(
        adManager: AdManager,
        section: Section,
        ad: Ad,
        muted: Boolean = false
    ) {
        videoController.reset()
        progress = 0.0f
        adItem = ad.item ?: return
        this.section = section
        videoUrl = VastUtils.selectMediaFile(
            adItem.VAST?.ad?.creatives?.firstOrNull()?.linear?.mediaFiles
        )?.uri ?: return
        videoController.load(videoUrl, adItem.mimeType, playerListener)
        this.muted = muted
        this.adManager = adManager
        // Restores the flags stored for this ad, so quartiles already fired for it are not
        // reported again.
        firedQuartileMetrics = adManager.getAdFlags(ad)
        verificationSession = adItem.flintAd?.run {
            val apiFrameworks = vendor_verification_scripts
            val impressionLogged = impressionLogged
            if (apiFrameworks != null && !impressionLogged) {
                MediaAdSession.createSession(
                    videoPlayerView,
                    context,
                    apiFrameworks
                )
            } else {
                null
            }
        }
        captionView.setTextOrGone(adItem.caption)
        ctaView.setTextOrGone(adItem.cta_text ?: adItem.callToActionText)
        // The visibility is set again on every bind because updateCollapseProgress can leave the
        // button INVISIBLE.
        overflowButton.visibility = if (!reportButtonEnabled) View.GONE else View.VISIBLE
    }

    override fun getView(): PersistentVideoAdView = selfView

    override fun getCollapseDistance(): Int = collapseDistance

    /**
     * Playback and visibility tracking follow the active state together, and the value passed in
     * is returned unchanged.
     */
    override fun onActiveChanged(active: Boolean): Boolean {
        if (active) {
            videoController.resume()
        } else {
            videoController.pause()
        }
        visibilityHandler.setActive(active)
        return active
    }

    /**
     * Records an impression only once per ad, using the ad's own logged flag, and starts any
     * verification session at the same time.
     */
    override fun onShown() {
        adItem.flintAd?.also { flintAd ->
            if (!flintAd.impressionLogged) {
                AdManager.recordImpression()
            }
            verificationSession?.startSession()
        }
    }

    /**
     * Reports the total play time when the ad defines a viewed metric, then closes the
     * verification session so no later callback can use it.
     */
    override fun onEnded(totalPlayTime: Long) {
        adItem.adMetricValues?.viewed?.also { viewed ->
            AdService.trackViewed(
                viewed,
                totalPlayTime,
                null,
                null,
                adManager.isFromBriefing
            )
        }
        verificationSession?.finishSession()
        verificationSession = null
    }

    /**
     * Player callbacks that carry playback progress into the progress bar, tracking and
     * auto-dismiss.
     */
    private val playerListener = object : VideoController.Listener {
        override fun onPrepared() {
            verificationSession?.loadMedia(true)
        }

        override fun onProgress(progress: Float, duration: Long) {
            // Repeated identical progress values are skipped, so each distinct value is tracked
            // once.
            if (this@PersistentVideoAdView.progress != progress) {
                this@PersistentVideoAdView.progress = progress
                // The view work is posted to the view's message queue. When progress reaches
                // exactly 100, the floater is dismissed as if the user had closed it.
                post {
                    progressBar.progress = progress
                    if (progress == 100.0f) {
                        adItem.flintAd?.position?.also {
                            dismissListener?.onDismissed(it)
                        }
                        adManager.onPersistentAdDismissed()
                    }
                }
                AdHelper.trackPlaybackProgress(
                    adItem,
                    progress.toInt(),
                    adItem.videoInfo?.metric_values,
                    verificationSession,
                    duration.toFloat(),
                    context,
                    VastUtils.getTrackingEvents(adItem.VAST),
                    firedQuartileMetrics,
                    false,
                    adManager.isFromBriefing,
                    muted
                )
            }
        }

        override fun onPlaybackPosition(time: Long, duration: Int) {
            adItem.videoInfo?.metric_values?.playback_duration?.also { playbackDuration ->
                if (time > 1) {
                    AdService.trackPlaybackDuration(
                        playbackDuration,
                        time,
                        adItem.flintAd, false, false, adManager.isFromBriefing
                    )
                }
            }
        }

        // Buffering changes need no handling here.
        override fun onBufferingChanged(isBuffering: Boolean) {
        }
    }

    /**
     * Children are stacked top to bottom: video, progress bar, caption, then a row with the label
     * on the left and the CTA and overflow button on the right. The rest turns the measured
     * collapseDistance into the offsets the collapse animation uses.
     */
    @SuppressLint("RtlHardcoded")
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val leftBound = paddingLeft
        val rightBound = r - l - paddingRight
        val height = b - t
        val bottomBound = height - paddingBottom
        var top = paddingTop
        top += HELPER.layoutChildAtTop(videoContainer, top, leftBound, rightBound, Gravity.CENTER_HORIZONTAL)
        top += HELPER.layoutChildAtTop(progressBar, top, leftBound, rightBound, Gravity.CENTER_HORIZONTAL)
        top += HELPER.layoutChildAtTop(captionView, top, leftBound, rightBound, Gravity.LEFT)

        HELPER.layoutChildAtLeft(labelView, leftBound, top, bottomBound, Gravity.CENTER_VERTICAL)
        var rightAlignedLeft = rightBound
        // The overflow button takes the rightmost slot, and its returned width moves the CTA's
        // right edge further left.
        rightAlignedLeft -= HELPER.layoutChildAtRight(
            overflowButton,
            rightAlignedLeft, top, bottomBound, Gravity.CENTER_VERTICAL
        )
        HELPER.layoutChildAtRight(ctaView, rightAlignedLeft, top, bottomBound, Gravity.CENTER_VERTICAL)
        // The dismiss button sits in the collapsed row, vertically centered with the label.
        HELPER.layoutChildAtTop(dismissButton, collapseDistance + (max(labelView.height, dismissButton.height) - dismissButton.height) / 2, leftBound, rightBound, Gravity.RIGHT)
        // With pivot 0,0 and scale 0.5, this places the half-size video one spacing below the
        // collapse line.
        videoTranslationY = ((collapseDistance + spacing) - videoContainer.top).toFloat()
        // Moves the progress bar's bottom edge to one spacing above the view's bottom.
        progressTranslationY = (height - spacing - progressBar.bottom).toFloat()
        // Shifts the label so its right edge meets the dismiss button's left edge.
        labelTranslationX = (dismissButton.left - labelView.right).toFloat()
        labelTranslationY =
            (collapseDistance + (max(labelView.height, dismissButton.height) - labelView.height) / 2 - labelView.top).toFloat()
        // Width left for the label beside the half-size video and the dismiss button. For example,
        // with the dismiss button's left at 600, l at 0, a 400-wide video and spacing 16, that
        // gives 600 - 200 - 32 = 368, so a 460-wide label gets a scale of 0.8.
        val availableCtaWidth = dismissButton.left - l - videoContainer.width * 0.5f - spacing * 2
        ctaScaleX = when {
            availableCtaWidth < labelView.width -> availableCtaWidth / labelView.width
            else -> 1.0f
        }
        ctaTranslationY = (height - spacing - ctaView.bottom).toFloat()
        overflowTranslationY = (height - spacing - overflowButton.bottom).toFloat()
    }

    /**
     * Height is the sum of the outer heights of the video, progress bar and caption, plus the
     * tallest of the CTA, label and overflow button, plus vertical padding. The dismiss button is
     * measured but not counted, because it shares the collapsed row.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val videoContainerLayoutParams = videoContainer.layoutParams as MarginLayoutParams
        // For example, 1080 width with 24 padding on each side and no margins gives a 1032-wide,
        // 581-tall video.
        val videoContainerWidth =
            width - paddingLeft - paddingRight - videoContainerLayoutParams.leftMargin -
                    videoContainerLayoutParams.rightMargin
        // The video container keeps a 16:9 aspect ratio.
        val videoContainerHeight = (videoContainerWidth / 1.7777778f).roundToInt()
        videoContainer.measure(
            MeasureSpec.makeMeasureSpec(videoContainerWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(videoContainerHeight, MeasureSpec.EXACTLY)
        )
        var height = HELPER.getOuterHeight(videoContainer)
        measureChildNoMargins(progressBar, widthMeasureSpec, heightMeasureSpec)
        height += HELPER.getOuterHeight(progressBar)
        measureChildNoMargins(captionView, widthMeasureSpec, heightMeasureSpec)
        height += HELPER.getOuterHeight(captionView)
        measureChildNoMargins(ctaView, widthMeasureSpec, heightMeasureSpec)
        measureChildNoMargins(overflowButton, widthMeasureSpec, heightMeasureSpec)
        // The label is measured with the CTA and overflow widths already marked as used, so it
        // only gets the width left in its row.
        measureChildWithMargins(
            labelView,
            widthMeasureSpec,
            HELPER.getOuterWidth(ctaView) + HELPER.getOuterWidth(overflowButton),
            heightMeasureSpec,
            0
        )
        height += max(
            HELPER.getOuterHeight(ctaView),
            max(
                HELPER.getOuterHeight(labelView),
                HELPER.getOuterHeight(overflowButton)
            )
        )
        measureChildNoMargins(dismissButton, widthMeasureSpec, heightMeasureSpec)
        height += paddingTop + paddingBottom
        // The collapsed view keeps one spacing, half the video height, the progress bar and one
        // more spacing. For a 700 height with a 581 video, a 4 px bar and 16 spacing,
        // collapseDistance = 700 - (16 + 290 + 4 + 16) = 374.
        collapseDistance = (height - (spacing + (videoContainer.measuredHeight * 0.5f).toInt() +
                progressBar.measuredHeight + spacing))
        // Pivots set the anchor points the collapse scaling uses: the video and progress bar
        // shrink toward their left edges. The label's pivot is its right edge at mid-height, taken
        // from its current size.
        videoContainer.pivotX = 0.0f
        videoContainer.pivotY = 0.0f
        labelView.pivotX = labelView.width.toFloat()
        labelView.pivotY = labelView.height / 2.0f
        progressBar.pivotX = 0.0f
        setMeasuredDimension(width, height)
    }

    /**
     * The listener is told the ad's position when the user dismisses the ad, when full-screen
     * playback completes, or when inline progress reaches 100.
     */
    override fun setOnFloaterDismissListener(listener: FloaterDismissListener?) {
        dismissListener = listener
    }
}
