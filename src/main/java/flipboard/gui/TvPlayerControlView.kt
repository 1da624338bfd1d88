/*
 * A control overlay for a video player extends ExoPlayer's PlayerControlView and drives playback
 * through a PlaybackController that the host supplies. Each show() refreshes the play, fullscreen
 * and previous/next buttons, decides whether to show an auto-next panel with a seconds countdown,
 * and then sets how long the overlay stays up. The countdown is an Rx interval whose Disposable
 * lives in countDownSubscription. When it completes, the next item plays; the cancel button,
 * hide() or a tap on the panel dispose it instead. autoNextCancelled keeps the panel hidden on
 * later shows until a previous, next or auto-next action clears it.
 */
package flipboard.gui

import android.content.Context
import android.content.res.Configuration
import android.transition.TransitionManager
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import com.google.android.exoplayer2.ui.PlayerControlView
import core.R
import flipboard.model.FeedItem
import flipboard.service.FlipboardSettings
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import rx.BaseObserver
import util.StringFormatter
import util.applyText
import app.ads2.DurationFormatter
import app.ads2.ImageManager
import util.bindTo
import util.resourceContext
import java.util.concurrent.TimeUnit

class TvPlayerControlView(context: Context, attrs: AttributeSet) : PlayerControlView(context, attrs) {
    private val playButton: ImageView by bindView(R.id.play_button)
    private val fullscreenButton: ImageView by bindView(R.id.fullscreen_button)
    private val nextButton: ImageView by bindView(R.id.next_button)
    private val previousButton: ImageView by bindView(R.id.previous_button)
    private val manualNextGroup: View by bindView(R.id.manual_next_group)
    private val autoNextVideoTitleView: TextView by bindView(R.id.auto_next_video_title)
    private val autoNextVideoPublisher: TextView by bindView(R.id.auto_next_video_publisher)
    private val autoNextVideoDuration: TextView by bindView(R.id.auto_next_video_duration)
    private val autoNextVideoImageView: FLMediaView by bindView(R.id.auto_next_video_image)
    private val autoNextCountDownView: TextView by bindView(R.id.auto_next_count_down)
    private val autoNextCancelButton: View by bindView(R.id.auto_next_cancel_button)
    private val autoNextGroup: View by bindView(R.id.auto_next_group)
    private val autoNextButton: View by bindView(R.id.auto_next_button)

    /**
     * Starts at 0, so the first configuration change that reports a nonzero orientation refreshes
     * the fullscreen icon.
     */
    private var lastOrientation: Int = 0
    /**
     * Non-null only while a countdown is running; hide() relies on this to tell an interrupted
     * countdown from a finished one.
     */
    private var countDownSubscription: Disposable? = null
    /**
     * Once true, updateAutoNext keeps the panel hidden even when playback sits at its end.
     */
    private var autoNextCancelled: Boolean = false

    /**
     * Must be assigned before show() or any click runs, or the lateinit access throws.
     */
    lateinit var mediaPlayerController: PlaybackController
    /**
     * Called with true after show() and false after hide(), once the base class has acted.
     */
    var showHideCallback: ((Boolean) -> Unit)? = null

    interface PlaybackController {
        fun play()
        fun pause()
        fun playNext(playbackStartMethod: UsageEvent.PlaybackStartMethodData)
        fun playPrevious(playbackStartMethod: UsageEvent.PlaybackStartMethodData)
        fun getCurrentItem(): FeedItem?
        fun getCurrentPosition(): Long
        fun getDuration(): Long
        fun isPlaying(): Boolean
        fun hasNext(): Boolean
        fun hasPrevious(): Boolean
        fun isNavigable(): Boolean
    }

    init {
        // Previous and next listeners are not set here because updateNavigationButtons rebinds
        // them on each show from the controller's state.
        fullscreenButton.setOnClickListener {(::onFullscreenClick)(it) }
        autoNextCancelButton.setOnClickListener {(::onAutoNextCancelClick)(it) }
        autoNextButton.setOnClickListener {(::onAutoNextClick)(it) }
    }

    /**
     * Toggles playback first, so updateFullscreenIcon reads the new isPlaying state.
     */
    private fun onFullscreenClick(v: View) {
        if (mediaPlayerController.isPlaying()) mediaPlayerController.pause()
        else mediaPlayerController.play()
        updateFullscreenIcon()
    }

    private fun onAutoNextCancelClick(v: View) {
        autoNextCancelled = true
        countDownSubscription?.dispose()
        countDownSubscription = null
        setAutoNextVisible(false)
    }

    /**
     * The auto-next and manual-next groups are always shown one at a time, and the delayed
     * transition animates the swap.
     */
    private fun setAutoNextVisible(visible: Boolean) {
        TransitionManager.beginDelayedTransition(this)
        autoNextGroup.isVisible = visible
        manualNextGroup.isVisible = !visible
    }

    /**
     * Fills the panel views from the controller's current item. A countdown starts only when a
     * next item exists, the user has not cancelled, and the position equals the duration exactly;
     * any other case shows the manual buttons.
     */
    private fun updateAutoNext() {
        val hasNext = mediaPlayerController.hasNext()
        if (hasNext) {
            mediaPlayerController.getCurrentItem()?.let {
                autoNextVideoTitleView.applyText(it.strippedTitle)
                autoNextVideoPublisher.applyText(it.authorSectionLink?.title)
                autoNextVideoDuration.applyText(DurationFormatter.format(it.duration).toString())
                ImageManager.with(context).load(it.availableImage).into(autoNextVideoImageView)
            }
        }
        if (autoNextCancelled || !hasNext || mediaPlayerController.getCurrentPosition() != mediaPlayerController.getDuration()) {
            setAutoNextVisible(false)
        } else {
            val countDownSeconds = FlipboardSettings.get().playerAutoPlayCountDownSeconds
            autoNextCountDownView.text = StringFormatter.format(resourceContext().getString(R.string.auto_next_count_down), countDownSeconds)
            countDownSubscription?.dispose()
            // intervalRange(0, n + 1, 0, 1 s) emits 0..n, the first at once and the rest each
            // second. With n = 5, the label reads 5, 4, 3, 2, 1, 0 over five seconds before
            // completion. The earlier subscription is disposed first so two countdowns never run
            // together.
            countDownSubscription = Observable.intervalRange(0L, countDownSeconds + 1L, 0L, 1L, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .bindTo(this)
                    .doOnNext { invokeTick(countDownSeconds, it) }
                    .doOnComplete { onCountdownFinished() }
                    .subscribeWith(BaseObserver<Long>())
            setAutoNextVisible(true)
        }
    }

    /**
     * Remaining seconds are the total minus the ticks elapsed; for example, 5 and 2 show 3.
     */
    private fun invokeTick(countDownSeconds: Long, elapsedSeconds: Long) {
        autoNextCountDownView.text = StringFormatter.format(resourceContext().getString(R.string.auto_next_count_down), countDownSeconds - elapsedSeconds)
    }

    /**
     * Clears countDownSubscription before hide(), so hide() does not mistake a finished countdown
     * for an interrupted one and set autoNextCancelled.
     */
    private fun onCountdownFinished() {
        autoNextCancelled = false
        mediaPlayerController.playNext(UsageEvent.PlaybackStartMethodData.auto_next_countdown)
        countDownSubscription = null
        hide()
    }

    private fun updateFullscreenIcon() {
        fullscreenButton.setImageResource(if (mediaPlayerController.isPlaying()) R.drawable.fullscreen_button_active else R.drawable.fullscreen_button_inactive)
        fullscreenButton.visibility = View.VISIBLE
    }

    /**
     * Shows the ended icon only when position and duration are exactly equal.
     */
    private fun updatePlayIcon() {
        if (mediaPlayerController.getDuration() == mediaPlayerController.getCurrentPosition()) {
            playButton.setImageResource(R.drawable.play_button_ended)
        } else {
            playButton.setImageResource(R.drawable.play_button_default)
        }
    }

    /**
     * Disabled buttons get alpha 0.4 and no listener. isClickable is set false explicitly because
     * setting a listener earlier made the view clickable, and removing it leaves that flag set.
     * When the list is not navigable, alpha 0 hides the buttons visually without changing their
     * visibility.
     */
    private fun updateNavigationButtons() {
        if (mediaPlayerController.isNavigable()) {
            previousButton.visibility = View.VISIBLE
            nextButton.visibility = View.VISIBLE
            if (mediaPlayerController.hasPrevious()) {
                previousButton.alpha = 1f
                previousButton.setOnClickListener {(::onPreviousClick)(it) }
            } else {
                previousButton.alpha = .4f
                previousButton.setOnClickListener(null)
                previousButton.isClickable = false
            }
            if (mediaPlayerController.hasNext()) {
                nextButton.alpha = 1f
                nextButton.setOnClickListener {(::onNextClick)(it) }
            } else {
                nextButton.alpha = .4f
                nextButton.setOnClickListener(null)
                nextButton.isClickable = false
            }
        } else {
            previousButton.alpha = 0f
            previousButton.setOnClickListener(null)
            previousButton.isClickable = false
            nextButton.alpha = 0f
            nextButton.setOnClickListener(null)
            nextButton.isClickable = false
        }
    }

    private fun onPreviousClick(view: View) {
        autoNextCancelled = false
        mediaPlayerController.playPrevious(UsageEvent.PlaybackStartMethodData.manual_previous)
        hide()
    }

    /**
     * Clears the cancel flag so the auto-next panel can appear again for the newly played item.
     */
    private fun onNextClick(view: View) {
        autoNextCancelled = false
        mediaPlayerController.playNext(UsageEvent.PlaybackStartMethodData.manual_next)
        hide()
    }

    /**
     * Disposes the countdown before playNext so completion cannot trigger a second playNext.
     * hide() then finds no subscription and leaves autoNextCancelled alone.
     */
    private fun onAutoNextClick(it: View) {
        countDownSubscription?.dispose()
        countDownSubscription = null
        if (mediaPlayerController.hasNext()) {
            mediaPlayerController.playNext(UsageEvent.PlaybackStartMethodData.auto_next_manual)
            autoNextCancelled = false
        }
        hide()
    }

    /**
     * Hiding while a countdown runs counts as cancelling it, so the next show() keeps the panel
     * hidden.
     */
    override fun hide() {
        TransitionManager.beginDelayedTransition(this)
        countDownSubscription?.let {
            it.dispose()
            autoNextCancelled = true
            countDownSubscription = null
        }
        super.hide()
        showHideCallback?.invoke(false)
    }

    /**
     * All buttons and the countdown are refreshed before super.show(), so the overlay appears in
     * its current state. updateTimeout runs last, using the same position and duration.
     */
    override fun show() {
        TransitionManager.beginDelayedTransition(this)
        updatePlayIcon()
        updateFullscreenIcon()
        updateNavigationButtons()
        updateAutoNext()
        updateTimeout()
        super.show()
        showHideCallback?.invoke(true)
    }

    /**
     * Only an orientation change triggers work here; other configuration changes are ignored.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        if (lastOrientation != newConfig.orientation) {
            updateFullscreenIcon()
            lastOrientation = newConfig.orientation
        }
    }

    /**
     * With more than 3000 ms left, the overlay hides after 3000 ms. Otherwise -1 keeps it up: with
     * duration 60000 and position 58000, 2000 is not above 3000, so the controls stay visible near
     * the end.
     */
    fun updateTimeout() {
        if (mediaPlayerController.getDuration() - mediaPlayerController.getCurrentPosition() > defaultTimeout * 1000) {
            setShowTimeoutMs(defaultTimeout * 1000)
        } else {
            setShowTimeoutMs(-1)
        }
    }

    companion object {
        /**
         * Seconds; the methods using it multiply by 1000 to get milliseconds.
         */
        private const val defaultTimeout = 3 //secs
    }

}
