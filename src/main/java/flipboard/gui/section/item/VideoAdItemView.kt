/*
 * Renders one promoted video item in a feed and handles two kinds of ad: VAST ads, which have a
 * VAST payload, and inline video ads, which have none. Each kind gets its own layout, click
 * actions and tracking. bind stores the item, applies colors and text, and creates the viewability
 * session. On the first measure and on every size change, onMeasure picks the media file, decides
 * orientation and the video URL, and wires the click listeners; onLayout then places the children
 * for the current mode. Playback state events switch the play button, spinner and fallback image,
 * and they apply any pending seek. resetAndSubscribe opens a viewing period and reportPlaybackEnd
 * closes it, reporting loops, watched time and view counts; seekPosition and firedImpressions
 * travel to the fullscreen player and back.
 */
package flipboard.gui.section.item

import callbacks.AdItemCallbacks
import io.reactivex.disposables.Disposable
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.media.MediaPlayer
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import extensions.ColorUtils
import extensions.colorOf
import extensions.setTextOrGone
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLFlippableVideoView.PlaybackState
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.MarginViewGroup
import flipboard.gui.bindView
import flipboard.gui.board.AdHelper
import flipboard.io.NetworkAvailable
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.MediaFile
import flipboard.service.AdService
import flipboard.service.FlipboardManager
import flipboard.service.Section
import resources.R.color as ColorRes
import resources.R.dimen as DimenRes
import resources.R.drawable as DrawableRes
import resources.R.id as IdRes
import resources.R.string as StringRes
import resources.R.attr as ThemeColorRes
import rx.EmptyObserver
import app.ads2.ImageManager
import app.ads2.VideoLauncher
import app.ads2.VisibilityTracker
import app.ads2.activityOf
import util.bindLifecycle
import util.logNonFatal
import app.ads.MediaAdSession
import ads.VastUtils
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs
import kotlin.math.min

/**
 * The VisibilityTracker in playbackHelper is built with this view as its listener, and setActive
 * forwards every active change to it.
 */
class VideoAdItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : MarginViewGroup(context, attrs, defStyle), ChildViewHolder, AdItemCallbacks, VisibilityTracker.Listener {

    /**
     * Stays null until bind runs, so the methods read it through safe calls and fall back to
     * defaults or do nothing.
     */
    var feedItem: FeedItem? = null
    private val promotedLabel: FLTextView by bindView(IdRes.video_ad_promoted_label)
    private val videoFrame: FrameLayout by bindView(IdRes.video_ad_video_frame)
    private val videoText: LinearLayout by bindView(IdRes.video_ad_video_text)
    private val playButton: ImageView by bindView(IdRes.video_ad_play_button)
    private val videoView: FLFlippableVideoView by bindView(IdRes.video_ad_video_view)
    private val progressBar: ProgressBar by bindView(IdRes.video_ad_progress_bar)
    private val fallbackImage: FLMediaView by bindView(IdRes.video_ad_fallback_image)
    val title: FLTextView by bindView(IdRes.video_ad_title)
    val description: FLTextView by bindView(IdRes.video_ad_description)
    private val callToActionView: FLTextView by bindView(IdRes.video_ad_call_to_action)

    // VAST UI elements
    private val vastCallToActionButton: TextView by bindView(IdRes.vast_call_to_action_button)
    private val vastLabel: TextView by bindView(IdRes.vast_label)
    private val captionTextView: TextView by bindView(IdRes.vast_caption)
    private val vastFooterLayout: View by bindView(IdRes.vast_footer)

    /**
     * Receives every setActive call, whether or not the active state changed.
     */
    private val playbackHelper = VisibilityTracker(this)
    private var isActive = false
    private var viewabilityTracker: MediaAdSession? = null
    private var subscription: Disposable? = null
    /**
     * A value of -1 means no seek is pending. A positive value is applied once, when the video
     * reaches Prepared, and then reset to -1, so 0 never causes a seek either.
     */
    private var seekPosition = -1
    var section: Section? = null
    private var videoInfo: Ad.VideoInfo? = null
    /**
     * Set in bind from whether the item carries VAST data. It selects the branch taken in
     * measuring, layout, click handling and tracking.
     */
    private var isVast = false
    private var blend = false
    /**
     * Computed only in onMeasure when the size changes, so applyColors called from bind sees the
     * value left by the last measure.
     */
    private var vertical: Boolean = false
    /**
     * Resolved in onMeasure. A null value makes the view show the poster fallback image, and
     * inline ads then get no click handler on the video frame.
     */
    private var videoUrl: String? = null

    // Quartile impressions that were already fired for this ad
    private var firedImpressions = booleanArrayOf(false, false, false, false, false)

    // Counts how often the ad was seen since the last reset
    private val viewCount = AtomicInteger(0)

    /**
     * Registered on the video view in bind. It receives the buffered percentage, and at 100 or
     * more it tells the current viewability session that the media has loaded.
     */
    private val bufferingListener = MediaPlayer.OnBufferingUpdateListener { mp, percent ->
        // Fully buffered: tell the measurement code that the media is loaded.
        if (percent >= 100) {
            viewabilityTracker?.loadMedia(true)
        }
    }

    /**
     * Colors change at once. The blend flag also affects isVerticalVideo, the sizing cases in
     * onMeasure and the layout in onLayout, which all pick it up on later passes.
     */
    fun setBlend(blend: Boolean) {
        this.blend = blend
        applyColors()
    }

    private fun applyBlendTextColors() {
        // Theme colors and the blend background apply only to the horizontal blended layout; in
        // every other case these VAST views keep the styling they were inflated with.
        if (blend && !vertical) {
            vastCallToActionButton.setTextColor(context.colorOf(ThemeColorRes.textHighlight))
            vastCallToActionButton.setBackgroundResource(DrawableRes.vast_call_to_action_blend_background)
            vastLabel.setTextColor(context.colorOf(ThemeColorRes.textHighlight))
            captionTextView.setTextColor(context.colorOf(ThemeColorRes.textPrimary))
        }
    }

    // VAST ads with a video open the fullscreen player, other ads open the ad's link
    private fun bindClickListeners() {
        // VAST ads with a resolved URL expand to the fullscreen player on tap. The other branch
        // handles inline ads.
        if (isVast && videoUrl != null) {
            setOnClickListener {
                // When offline, the tap shows a short toast and nothing is launched or tracked.
                val connected = FlipboardManager.instance.networkManager.isConnected()
                if (connected) {
                    videoView.pausePlayback()
                    val duration = videoView.getDuration()
                    // For example, with a duration of 30000 ms and a position of 29700 ms, 300 ms
                    // remain, which is under the 500 ms threshold. The ad counts as completed and
                    // -1 is passed. At a position of 10000 ms, 10000 is passed instead.
                    val remaining = duration - videoView.getCurrentPosition()
                    val completed = remaining < TRACK_PLAYBACK_THRESHOLD_MS
                    seekPosition = when {
                        duration <= 0 -> -1
                        completed -> -1
                        else -> videoView.getCurrentPosition()
                    }
                    // The launcher receives the current quartile flags and seek position. Its
                    // result copies the flags back from "video_fired_imp" and the position from
                    // "vast_seek_to", and the Prepared handler in onFinishInflate then seeks to
                    // that position if it is positive.
                    VideoLauncher.launchAdVideoAnimated(activityOf(), this, feedItem, videoUrl,
                            videoInfo?.metric_values, vertical, seekPosition, firedImpressions, section) { result ->
                        result?.extras?.let {
                            it.getBooleanArray("video_fired_imp")?.let { firedImpressions = it }
                            seekPosition = it.getInt("vast_seek_to")
                        }
                    }
                    // The tap is tracked with the VAST tracking URLs together with the current
                    // viewability session.
                    AdHelper.trackTapToExpand(feedItem?.adMetricValues, feedItem?.flintAd, viewabilityTracker, VastUtils.trackingUrls(feedItem?.VAST), false)
                } else {
                    Toast.makeText(context, StringRes.network_unavailable, Toast.LENGTH_SHORT).show()
                }
            }
            // Each progress update passes the same firedImpressions array that travels to the
            // fullscreen player and back, and the current duration in milliseconds.
            videoView.setDurationCallback { progress ->
                // Upload impressions
                AdHelper.trackPlaybackProgress(feedItem, progress, videoInfo?.metric_values, viewabilityTracker, videoView.getDuration().toFloat(),
                        context, VastUtils.trackingUrls(feedItem?.VAST), firedImpressions, false, false)

                // Show the play button again once playback is complete
                if (progress == 100) {
                    // The visibility change is posted through runOnMainThreadFunction because it
                    // touches a view.
                    FlipboardManager.instance.runOnMainThreadFunction { playButton.visibility = View.VISIBLE }
                }
            }
            // Hides itself before starting, and the Playing, Paused and Stopped states then call
            // updatePlaybackViews, which keeps it gone for VAST ads.
            playButton.setOnClickListener {
                playButton.visibility = View.GONE
                videoView.startPlayback()
            }
        } else {
            // For inline ads a tap on the video frame opens the video player and is tracked as
            // tap-to-expand. A tap anywhere else on the item goes to the shared click handler
            // below.
            if (videoUrl != null) {
                videoFrame.setOnClickListener {
                    videoInfo?.let { VideoLauncher.launchAdVideo(context, it, section) }
                    AdHelper.trackTapToExpand(feedItem?.adMetricValues, feedItem?.flintAd, canPlaceVideoAd = false)
                }
            }
            // One handler serves both the whole item and the text block, so a tap on either
            // reports the same click.
            val handler = View.OnClickListener {
                AdService.trackClicks(feedItem?.clickValue, feedItem?.clickTrackingUrls, feedItem?.flintAd, false)
                AdService.reportClick(activityOf(), section, feedItem?.flintAd, feedItem?.sourceURL)
            }
            setOnClickListener(handler)
            videoText.setOnClickListener(handler)
        }
    }

    /**
     * Returns early when nothing is bound yet.
     */
    private fun bindContent() {
        val feedItem = feedItem ?: return

        if (isVast) {
            videoView.setLooping(false)
            vastLabel.setTextOrGone(feedItem.getReason()?.text)
            captionTextView.setTextOrGone(feedItem.getCaption())
            // The cta_text field takes precedence, and the generic call-to-action text is used
            // only when it is null.
            vastCallToActionButton.setTextOrGone(feedItem.getCta_text() ?: feedItem.getCallToActionText())
            vastCallToActionButton.setOnClickListener { onVastButtonClick() }
        } else {
            title.text = feedItem.getTitle()
            description.text = feedItem.getDescription()
            callToActionView.setTextOrGone(feedItem.getCta_text() ?: feedItem.getCallToActionText())
        }
    }

    // Handles taps on the VAST call-to-action button
    private fun onVastButtonClick() {
        // Records the current position so that the next Prepared state seeks back to it. With an
        // unknown duration, -1 means no seek.
        seekPosition = if (videoView.getDuration() <= 0) -1 else videoView.getCurrentPosition()

        // Fire the VAST click tracking URLs and open the click-through URL
        AdService.trackClicks(feedItem?.clickValue, VastUtils.clickTrackingUrls(feedItem?.VAST), feedItem?.flintAd, false)
        AdService.reportClick(activityOf(), section, feedItem?.flintAd, VastUtils.clickThroughUrl(feedItem?.VAST))
    }

    /**
     * Used when no video URL resolves or when playback reports an error. It loads the medium-sized
     * poster image in place of the video and keeps the footer or the play button according to the
     * ad kind.
     */
    private fun showFallbackImage() {
        val url = feedItem?.getPosterImage()?.getMediumURL()
        ImageManager.with(context).loadUrl(url).into(fallbackImage)
        fallbackImage.visibility = View.VISIBLE
        videoView.visibility = View.GONE
        progressBar.visibility = View.GONE
        if (isVast) {
            vastFooterLayout.visibility = View.VISIBLE
            playButton.visibility = View.GONE
        } else {
            vastFooterLayout.visibility = View.GONE
            playButton.visibility = View.VISIBLE
        }
    }

    /**
     * Runs for the Playing, Paused and Stopped states. It hides the spinner, shows the VAST footer
     * and keeps the play button only for inline ads.
     */
    private fun updatePlaybackViews() {
        if (isVast) {
            vastFooterLayout.visibility = View.VISIBLE
            playButton.visibility = View.GONE
        } else {
            vastFooterLayout.visibility = View.GONE
            playButton.visibility = View.VISIBLE
        }
        progressBar.visibility = View.GONE
    }

    /**
     * Called from onFinishInflate, bind and setBlend. Before binding, the colors fall back to the
     * theme's primary text on black; the item's own color strings are parsed when present.
     */
    private fun applyColors() {
        val textColor: Int
        val backgroundColor: Int
        if (blend && !vertical) {
            textColor = context.colorOf(ThemeColorRes.textPrimary)
            backgroundColor = context.colorOf(ThemeColorRes.background)
            title.typeface = FlipboardManager.instance.blendTitleTypeface
        } else {
            textColor = feedItem?.getTextColor()?.let { ColorUtils.parseColor(it) } ?: context.colorOf(ThemeColorRes.textPrimary)
            backgroundColor = feedItem?.getBackgroundColor()?.let { ColorUtils.parseColor(it) } ?: Color.BLACK
            title.typeface = FlipboardManager.instance.titleTypeface
        }
        title.setTextColor(textColor)
        description.setTextColor(textColor)
        callToActionView.setTextColor(textColor)
        promotedLabel.setTextColor(textColor)
        videoFrame.setBackgroundColor(backgroundColor)
        videoView.setBackgroundColor(backgroundColor)
        setBackgroundColor(backgroundColor)
    }

    /**
     * Always returns the value it was given, after forwarding it to the visibility tracker.
     */
    override fun setActive(active: Boolean): Boolean {
        playbackHelper.onActiveChanged(active)
        if (isActive != active) {
            isActive = active
        }
        return active
    }

    override fun isInFullscreen(): Boolean = false

    /**
     * Loops are reported only when the ad defines a loop metric and the video is visible. A loop
     * count of 2 reports 3, so the loop in progress is counted, and the counter is then reset.
     */
    override fun reportPlaybackEnd(totalTimeMillis: Long) {
        videoInfo?.metric_values?.getLoops()?.let {
            if (videoView.getVisibility() == View.VISIBLE) {
                AdService.reportPlayback(videoInfo?.metric_values?.getLoops(), (videoView.getLoopCount() + 1).toLong(), getItem()?.flintAd, false, null, false)
                videoView.resetLoopCount()
            }
        }

        if (isVast) {
            // VAST ads also report total watched time, but only when it exceeds 1 ms.
            videoInfo?.metric_values?.getPlayback_duration()?.let {
                val total = videoView.getTotalWatchedTime()
                if (total > 1L) {
                    AdService.reportPlayback(it, total, getItem()?.flintAd, false, null, false)
                }
            }
        }

        // A count of zero is passed as null rather than 0.
        feedItem?.adMetricValues?.viewed?.let {
            val count = viewCount.get()
            AdService.trackViewed(it, totalTimeMillis, null, if (count != 0) count else null, false)
        }

        // Stops the view counting that resetAndSubscribe started.
        subscription?.dispose()
        subscription = null

        // Inline sessions end here and a fresh session is created for the next viewing period.
        // VAST sessions end in onDetachedFromWindow instead.
        if (!isVast) {
            viewabilityTracker?.finishSession()
            createViewabilityTracker()
        }
    }

    /**
     * The second Section argument is the one stored, and the first is not read.
     */
    override fun bind(section: Section?, sect: Section, item: FeedItem) {
        this.section = sect
        this.feedItem = item
        videoInfo = item.getVideoInfo()
        // Reads the field assigned just above, so isVast always matches the newly bound item.
        isVast = feedItem?.getVAST() != null

        applyColors()

        if (isVast) {
            // Invisible rather than gone, so the footer still occupies space until a playback
            // state or the fallback image makes it visible.
            vastFooterLayout.visibility = View.INVISIBLE
        } else {
            // Inline ads show the item's reason text, or the default promoted label when there is
            // none.
            val reasonText = item.getReason()?.text
            if (reasonText != null) {
                promotedLabel.setText(reasonText)
            } else {
                promotedLabel.setText(context.getString(StringRes.promoted_label_default))
            }
        }

        bindContent()
        // Creates the session before the buffering listener is installed, because that listener
        // reports to it.
        createViewabilityTracker()
        videoView.setOnBufferingUpdateListener(bufferingListener)

        setTag(item)
    }

    /**
     * Called from bind and from reportPlaybackEnd. VAST ads pass only the video view as the
     * measured surface, while inline ads pass the whole item.
     */
    fun createViewabilityTracker() {
        val verificationScripts = getItem()?.flintAd?.vendor_verification_scripts
        // No scripts implies no measurement
        if (verificationScripts != null) {
            // VAST ads measure only the video view, while inline ads measure the whole item.
            // Without verification scripts the tracker is cleared.
            viewabilityTracker = MediaAdSession.createSession(if (isVast) videoView else this, context, verificationScripts)
        } else {
            viewabilityTracker = null
        }
    }

    /**
     * Inline ads record an impression when the session starts, while VAST ads only start the
     * session. The counter is zeroed before subscribing, so each period counts from zero.
     */
    override fun resetAndSubscribe() {
        viewabilityTracker?.startSession()

        if (!isVast) {
            viewabilityTracker?.trackImpression()
        }

        viewCount.set(0)
        subscription = AdService.adObservable.get().doOnNext {
            // Identity comparison: only emissions of the very same Ad instance bound to this item
            // are counted.
            if (it === feedItem?.flintAd) {
                // Keep track of how often the ad was seen
                viewCount.incrementAndGet()
            }
        }.subscribe()
    }

    /**
     * videoUrl is set by onMeasure, so the subscription exists only when the view was measured
     * before attaching. Each NetworkAvailable event then restarts playback, and bindLifecycle ties
     * the subscription to this view.
     */
    public override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (videoUrl != null) {
            FlipboardManager.instance.networkManager.observeNetworkState()
                    .filter { it is NetworkAvailable }
                    .bindLifecycle(this)
                    .subscribe { videoView.startPlayback() }
        }
    }

    /**
     * VAST sessions end when the view leaves the window, whereas inline sessions end in
     * reportPlaybackEnd.
     */
    override fun onDetachedFromWindow() {
        if (isVast) {
            viewabilityTracker?.finishSession()
        }

        super.onDetachedFromWindow()
    }

    /**
     * Subscribes once for the view's lifetime to playback state changes, with EmptyObserver as the
     * subscriber, so the side effects in doOnNext drive the UI.
     */
    public override fun onFinishInflate() {
        super.onFinishInflate()
        applyColors()
        // Keeps the existing paint flags and adds underlining.
        callToActionView.setPaintFlags(callToActionView.getPaintFlags() or Paint.UNDERLINE_TEXT_FLAG)
        videoView.getVideoStateObservable().doOnNext { change ->
            when (change.state) {
                PlaybackState.Playing, PlaybackState.Paused, PlaybackState.Stopped -> {
                    updatePlaybackViews()
                }
                PlaybackState.Preparing -> {
                    progressBar.visibility = View.VISIBLE
                }
                PlaybackState.Prepared -> {
                    // A pending position from the fullscreen player or the CTA button is applied
                    // once per preparation.
                    if (seekPosition > 0) {
                        videoView.seekToPosition(seekPosition)
                        seekPosition = -1
                    }
                }
                // The error is logged; the fallback image appears only when a poster exists, and
                // otherwise the views stay as they are.
                PlaybackState.Error -> {
                    logNonFatal(IllegalStateException("Error playing video"))
                    if (feedItem?.getPosterImage() != null) {
                        showFallbackImage()
                    }
                }
                else -> {
                }
            }
        }.subscribe(EmptyObserver())
    }

    public override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val width = r - l
        val paddingLeft = paddingLeft
        // Despite its name, this holds the right edge x of the content area, not a padding amount.
        val paddingRight = width - paddingRight
        val height = b - t

        // Layout items individually
        if (isVast) {
            // Layout VAST layers
            if (vertical) {
                // In vertical VAST mode the video frame fills from the top, and the footer is
                // anchored to the bottom padding edge over it.
                MarginViewGroup.layoutChildAtBottom(vastFooterLayout, height - paddingBottom, paddingLeft, paddingRight, Gravity.CENTER_VERTICAL)
                MarginViewGroup.layoutChildAtTop(videoFrame, 0, 0, width, Gravity.CENTER)
            } else {
                if (!blend) {
                    // Centers the video and footer together. For example, a height of 1000 with a
                    // 600 video and a 200 footer gives y = 100.
                    val y = (height - (videoView.getMeasuredHeight() + vastFooterLayout.getMeasuredHeight())) / 2
                    MarginViewGroup.layoutChildAtTop(videoFrame, y, 0, width, Gravity.CENTER)
                    // A measured video height of 600 with a scaled height of 500 gives diff = 50,
                    // so the footer starts at y + 550.
                    val diff = (videoView.getMeasuredHeight() - videoView.getScaledHeight()) / 2 // Overlap the footer with the space below the scaled video
                    MarginViewGroup.layoutChildAtTop(vastFooterLayout, y + videoView.getMeasuredHeight() - diff, 0, width, Gravity.CENTER)
                } else {
                    // Padding is applied during layout, and the horizontal dimension also serves
                    // as the footer's top padding.
                    val padding = resources.getDimensionPixelSize(DimenRes.video_ad_blend_padding_horizontal)
                    val paddingResFloat = resources.getDimensionPixelSize(DimenRes.video_ad_blend_padding_vertical)
                    setPadding(padding, paddingResFloat, padding, paddingResFloat)
                    vastFooterLayout.setPadding(0, padding, 0, 0)
                    // Despite its name, this is the frame plus footer height. For example, a
                    // height of 1000 with a 500 frame, a 100 footer and a visible 50 label gives y
                    // = 175.
                    val vastFooterHeight = videoFrame.getMeasuredHeight() + vastFooterLayout.getMeasuredHeight()
                    val elementHeight = vastFooterHeight + if (promotedLabel.getVisibility() != View.GONE) promotedLabel.getMeasuredHeight() else 0
                    var y = (height - elementHeight) / 2
                    // y advances by the value each call returns, so the label, frame and footer
                    // stack in that order.
                    y += MarginViewGroup.layoutChildAtTop(promotedLabel, y, 0, width, Gravity.CENTER_VERTICAL)
                    y += MarginViewGroup.layoutChildAtTop(videoFrame, y, 0, width, Gravity.CENTER)
                    MarginViewGroup.layoutChildAtTop(vastFooterLayout, y, 0, width, Gravity.CENTER)
                }
            }
        } else {
            // Layout inline video layers
            MarginViewGroup.layoutChildAtTop(promotedLabel, 0, paddingLeft, paddingRight, Gravity.NO_GRAVITY)
            if (vertical) {
                // Vertical inline ads fill the view with video and anchor the text block a fixed
                // offset above the bottom.
                MarginViewGroup.layoutChildAtBottom(videoText, height - resources.getDimensionPixelSize(DimenRes.video_ad_vertical_text_bottom_offset), paddingLeft, paddingRight, Gravity.CENTER_VERTICAL)
                MarginViewGroup.layoutChildAtTop(videoFrame, 0, 0, width, Gravity.CENTER)
            } else {
                // Horizontal inline ads place the text below the outer heights of the label and
                // the frame.
                val videoTextTop = MarginViewGroup.getOuterHeight(promotedLabel) + MarginViewGroup.getOuterHeight(videoFrame)
                MarginViewGroup.layoutChildAtTop(videoText, videoTextTop, paddingLeft, paddingRight, Gravity.CENTER_VERTICAL)
                // Reads the label's bottom, which the layout call above has just set.
                val videoFrameTop = promotedLabel.getBottom()
                MarginViewGroup.layoutChildAtTop(videoFrame, videoFrameTop, 0, width, Gravity.CENTER)
            }
        }
    }

    @SuppressLint("DrawAllocation")
    public override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val height = View.MeasureSpec.getSize(heightMeasureSpec)

        // Measure video layer
        val creative = feedItem?.getVAST()?.getAd()?.getCreatives()?.firstOrNull()?.getLinear()
        val mediaFile = VastUtils.bestMediaFile(creative?.getMediaFiles())
        // Orientation, URL, crop, click listeners and blend colors are recomputed only on the
        // first measure or when the size differs from the last measured size.
        if (width != getMeasuredWidth() || height != getMeasuredHeight()) {
            vertical = isVerticalVideo(mediaFile, width, height)
            videoUrl = resolveVideoUrl(mediaFile)
            // VAST ads crop when vertical, while inline ads crop when horizontal.
            videoView.setCropToFit(if (isVast) vertical else !vertical)
            if (vertical) {
                videoView.foreground = ContextCompat.getDrawable(context, ColorRes.video_ad_vertical_foreground)
            }
            val url = videoUrl
            if (url != null) {
                videoView.setVideoUrl(url)
            } else {
                logNonFatal(IllegalStateException("Promoted video null while showing"))
                showFallbackImage()
            }
            bindClickListeners()
            applyBlendTextColors()
        }

        // Measure title
        measureChildNoMargins(promotedLabel, widthMeasureSpec, heightMeasureSpec)
        // The footer height is subtracted for both ad kinds.
        measureChildNoMargins(vastFooterLayout, widthMeasureSpec, heightMeasureSpec)
        var remainingHeight = height - vastFooterLayout.getMeasuredHeight()

        if (isVast) {
            // For example, a height of 1000 with a 100 footer and a 50 label gives (900 - 50) ×
            // 1.6 = 1360, which exceeds 1000, so the label shows the title if one exists;
            // otherwise the label becomes gone.
            if ((remainingHeight - promotedLabel.getMeasuredHeight()) * 1.6 > height && feedItem?.getTitle() != null) {
                promotedLabel.setText(feedItem?.getTitle())
            } else {
                promotedLabel.visibility = View.GONE
            }
        }
        if (promotedLabel.getVisibility() != View.GONE) {
            remainingHeight -= promotedLabel.getMeasuredHeight()
        }

        var largeText = false
        val videoWidth: Int
        val videoHeight: Int
        // Cases are checked in order: vertical, then blend, then inline, then VAST.
        when {
            vertical -> {
                videoHeight = height
                videoWidth = width
            }
            blend -> {
                videoHeight = remainingHeight
                videoWidth = width // Fill width
            }
            !isVast -> {
                // For example, a remaining height of 500 caps the video at 400. A width of 600
                // selects large text and a 400×400 video, while a width of 300 gives a 300×300
                // video.
                val maxVideoSize = (remainingHeight * VIDEO_VIEW_RATIO).toInt()
                largeText = width > maxVideoSize // Large text when the square video is narrower than the view
                videoWidth = if (largeText) maxVideoSize else width
                videoHeight = videoWidth
            } else -> {
                // For example, a 1280×720 file gives a ratio of about 1.78, so a width of 1080
                // yields a height of 607, capped at remainingHeight. Without a file the video is
                // square.
                val aspectRatio = if (mediaFile != null) mediaFile.getWidth().toFloat() / mediaFile.getHeight() else 1.0f
                val aspectWidth = width
                videoWidth = aspectWidth // Fill width
                videoHeight = min((aspectWidth / aspectRatio).toInt(), remainingHeight)
            }
        }
        // Measures the text block first, because the overlap check below reads its height.
        applyTextSizes(largeText, widthMeasureSpec, remainingHeight)

        // Measure frame layer
        val videoWidthSpec = View.MeasureSpec.makeMeasureSpec(videoWidth, View.MeasureSpec.EXACTLY)
        var itemHeightSpec = View.MeasureSpec.makeMeasureSpec(videoHeight, View.MeasureSpec.EXACTLY)
        // For example, a height of 1000 with 300 of text, a 600 video and a 150 label totals 1050.
        // Large text is then forced, and the frame height becomes remainingHeight minus the text
        // and footer heights.
        if (!vertical && height <= videoText.getMeasuredHeight() + videoHeight + promotedLabel.getMeasuredHeight()) {
            applyTextSizes(true, widthMeasureSpec, remainingHeight) // Force large text to prevent overlap vertically
            itemHeightSpec = View.MeasureSpec.makeMeasureSpec(remainingHeight - videoText.getMeasuredHeight() - vastFooterLayout.getMeasuredHeight(), View.MeasureSpec.EXACTLY)
        }

        measureChildNoMargins(videoFrame, videoWidthSpec, itemHeightSpec)
        // The view always takes the full size given by the parent's specs.
        setMeasuredDimension(width, height)
    }

    /**
     * Only inline ads size their text; for VAST ads this does nothing.
     */
    private fun applyTextSizes(largeText: Boolean, widthMeasureSpec: Int, totalRemainingHeight: Int) {
        if (!isVast) {
            val titleSize: Int
            val descSize: Int
            val labelPadding: Int
            val elementGap: Int
            if (largeText) {
                titleSize = resources.getDimensionPixelSize(DimenRes.video_ad_title_size_large)
                descSize = resources.getDimensionPixelSize(DimenRes.video_ad_description_size_large)
                labelPadding = resources.getDimensionPixelSize(DimenRes.video_ad_text_padding_horizontal_large)
                elementGap = resources.getDimensionPixelSize(DimenRes.video_ad_text_padding_vertical_large)
            } else {
                titleSize = resources.getDimensionPixelSize(DimenRes.video_ad_title_size)
                descSize = resources.getDimensionPixelSize(DimenRes.video_ad_description_size)
                labelPadding = resources.getDimensionPixelSize(DimenRes.video_ad_text_padding_horizontal)
                elementGap = resources.getDimensionPixelSize(DimenRes.video_ad_text_padding_vertical)
            }

            title.setTextSizeWithUnit(0, titleSize)
            description.setTextSizeWithUnit(0, descSize)
            callToActionView.setTextSizeWithUnit(0, descSize)
            videoText.setPadding(labelPadding, elementGap, labelPadding, elementGap)
            // UNSPECIFIED lets the text block take its natural height.
            val unspecifiedHeight = View.MeasureSpec.makeMeasureSpec(totalRemainingHeight, View.MeasureSpec.UNSPECIFIED)
            measureChildNoMargins(videoText, widthMeasureSpec, unspecifiedHeight)
        }
    }

    /**
     * Whether the video is shown vertically, based on the media file's ratio compared to the view's ratio.
     */
    private fun isVerticalVideo(mediaFile: MediaFile?, width: Int, height: Int): Boolean {
        // For example, a 720×1280 file has a ratio of 1.78 and returns true. A 1280×720 file in a
        // 1000×600 view compares 0.5625 with 0.6, a difference under 0.2, so it also returns true.
        if (mediaFile != null) {
            // Blend forces horizontal only when a media file exists; otherwise the item's own
            // vertical flag decides.
            if (blend) return false// must be horizontal
            val videoRatio = mediaFile.getHeight().toFloat() / mediaFile.getWidth()
            return videoRatio > 1 || abs(height.toFloat() / width - videoRatio) < 0.2f
        } else {
            // Fallback when there is no VAST media file
            return videoInfo?.vertical ?: false
        }
    }

    /**
     * The VAST media file URI takes precedence over the poster's video URL, and null results when
     * neither exists.
     */
    private fun resolveVideoUrl(mediaFile: MediaFile?): String? {
        return mediaFile?.getUri() ?: feedItem?.getPosterImage()?.getVideoURL()
    }

    override fun getView(): VideoAdItemView = this

    override fun canSeekTo(offset: Int): Boolean = false

    override fun getItem(): FeedItem? = feedItem

    companion object {
        /**
         * Caps the inline square video at this fraction of the remaining height.
         */
        private const val VIDEO_VIEW_RATIO = 0.8
        /**
         * Remaining time in milliseconds below which a tap treats the ad as fully played.
         */
        private const val TRACK_PLAYBACK_THRESHOLD_MS = 500
    }
}
