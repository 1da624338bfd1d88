/*
 * Wraps a VideoView in a FrameLayout that sizes and centres it. setVideoUrl starts preparing, and
 * startPlayback records a request that the prepared listener carries out if preparation is still
 * running. While Playing, a main-thread check every 250ms reports progress in percent and counts a
 * loop each time the position jumps back. Watched time builds up from each start until a pause,
 * completion, error or new URL stops the clock. onMeasure scales the video by the smaller scale to
 * fit it, or by the larger to crop it.
 */
package flipboard.gui

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.VideoView
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * An inline video player for feed pages (ads): plays one URL with the platform player, loops when
 * asked, and reports its state changes, its progress in percent, the loops completed and the
 * time actually watched. The video either fits the view (letterboxed) or, with crop-to-fit,
 * fills it and is cut at the edges.
 */
class FLFlippableVideoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Completed is always followed at once by Stopped.
     */
    enum class PlaybackState { Idle, Preparing, Prepared, Playing, Paused, Stopped, Completed, Error }

    /** A change of the player's state. */
    class VideoStateChange(val state: PlaybackState, val positionMillis: Int)

    private val videoView = VideoView(context)
    /**
     * A PublishSubject does not replay, so a subscriber sees only changes made after it
     * subscribes.
     */
    private val stateSubject = PublishSubject.create<VideoStateChange>()
    /**
     * Uses the main looper, so progress checks run on the thread the VideoView is used on.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Set when preparation ends; before that, setLooping only stores the flag, and the prepared
     * listener applies it.
     */
    private var player: MediaPlayer? = null
    private var videoUrl: String? = null
    private var looping = false
    private var cropToFit = false
    private var videoWidth = 0
    private var videoHeight = 0
    private var scaledHeight = 0
    private var prepared = false
    /**
     * Remembers a startPlayback made before preparation ended, so playback starts once prepared;
     * pausePlayback clears it.
     */
    private var playRequested = false
    private var loopCount = 0
    private var watchedMillis = 0L
    /**
     * The elapsedRealtime at which the current playing stretch began, or 0 while not playing.
     */
    private var playingSince = 0L
    /**
     * The position at the previous check, used to detect loops.
     */
    private var lastPosition = 0
    private var durationCallback: ((Int) -> Unit)? = null
    private var bufferingListener: MediaPlayer.OnBufferingUpdateListener? = null
    private var state = PlaybackState.Idle

    private val progressCheck = object : Runnable {
        override fun run() {
            // The check stops rescheduling itself once the state is no longer Playing.
            if (state == PlaybackState.Playing) {
                val duration = getDuration()
                val position = getCurrentPosition()
                if (duration > 0) {
                    // A loop restarts at the start: a position below the last one counts a loop.
                    if (looping && position + LOOP_JUMP_MILLIS < lastPosition) {
                        loopCount++
                    }
                    // Example: 4500ms of 10000ms reports 45; the cap at 99 leaves 100 for
                    // completion alone.
                    durationCallback?.invoke(min(99, position * 100 / duration))
                }
                lastPosition = position
                handler.postDelayed(this, PROGRESS_INTERVAL_MS)
            }
        }
    }

    init {
        addView(videoView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
        videoView.setOnPreparedListener { mp ->
            player = mp
            prepared = true
            // Applies a looping flag that was set before preparation.
            mp.isLooping = looping
            videoWidth = mp.videoWidth
            videoHeight = mp.videoHeight
            // Forwarded through the field, so a listener set after preparation still receives
            // updates.
            mp.setOnBufferingUpdateListener { p, percent -> bufferingListener?.onBufferingUpdate(p, percent) }
            setState(PlaybackState.Prepared)
            // The video size is now known, so the view is measured again to scale it.
            requestLayout()
            if (playRequested) {
                startPlayback()
            }
        }
        videoView.setOnCompletionListener {
            // Stops the clock and removes pending checks before the end is reported.
            stopWatchClock()
            durationCallback?.invoke(100)
            setState(PlaybackState.Completed)
            setState(PlaybackState.Stopped)
        }
        videoView.setOnErrorListener { _, _, _ ->
            stopWatchClock()
            prepared = false
            setState(PlaybackState.Error)
            // Returning true tells the player the error was handled, so the completion listener is
            // not called for it.
            true
        }
    }

    private fun setState(newState: PlaybackState) {
        state = newState
        // The position is read only while prepared.
        stateSubject.onNext(VideoStateChange(newState, if (prepared) videoView.currentPosition else 0))
    }

    /** The state changes of the player, on the main thread. */
    fun getVideoStateObservable(): Observable<VideoStateChange> = stateSubject.hide()

    /** Plays [url] (prepares it; playback starts on [startPlayback]). The same URL again does nothing. */
    fun setVideoUrl(url: String) {
        // The same URL is not prepared again, so playback and counters continue.
        if (url == videoUrl) return
        videoUrl = url
        stopWatchClock()
        prepared = false
        // Clearing the size makes onMeasure fill the view until the new video's size is known.
        videoWidth = 0
        videoHeight = 0
        setState(PlaybackState.Preparing)
        // playRequested is kept, so an earlier startPlayback also starts the new video once it is
        // prepared.
        videoView.setVideoURI(Uri.parse(url))
    }

    fun startPlayback() {
        playRequested = true
        // Before preparation only the request is stored.
        if (!prepared) return
        if (state != PlaybackState.Playing) {
            videoView.start()
            playingSince = SystemClock.elapsedRealtime()
            setState(PlaybackState.Playing)
            // Removing before posting keeps a single check loop running.
            handler.removeCallbacks(progressCheck)
            handler.post(progressCheck)
        }
    }

    fun pausePlayback() {
        playRequested = false
        // Outside Playing, pausing only clears the request.
        if (state == PlaybackState.Playing) {
            videoView.pause()
            stopWatchClock()
            setState(PlaybackState.Paused)
        }
    }

    private fun stopWatchClock() {
        // 0 means the clock is not running, so a second stop adds nothing.
        if (playingSince > 0) {
            watchedMillis += SystemClock.elapsedRealtime() - playingSince
            playingSince = 0
        }
        handler.removeCallbacks(progressCheck)
    }

    fun seekToPosition(positionMillis: Int) {
        if (prepared) {
            videoView.seekTo(positionMillis)
            // Keeps the progress check from counting the jump as a loop.
            lastPosition = positionMillis
        }
    }

    /** The video's length in milliseconds; 0 or less while unknown. */
    fun getDuration(): Int = if (prepared) videoView.duration else -1

    /**
     * Returns 0 until the video is prepared.
     */
    fun getCurrentPosition(): Int = if (prepared) videoView.currentPosition else 0

    fun setLooping(looping: Boolean) {
        this.looping = looping
        // Applied to the player at once if it is prepared, else later by the prepared listener.
        player?.isLooping = looping
    }

    /** Told the playback progress in percent (0 to 99 while playing, 100 when the video ends). */
    fun setDurationCallback(callback: (Int) -> Unit) {
        durationCallback = callback
    }

    fun setOnBufferingUpdateListener(listener: MediaPlayer.OnBufferingUpdateListener) {
        bufferingListener = listener
    }

    /** The loops completed since the last [resetLoopCount]. */
    fun getLoopCount(): Int = loopCount

    fun resetLoopCount() {
        loopCount = 0
    }

    /** The time the video was playing, in milliseconds, over all playbacks. */
    fun getTotalWatchedTime(): Long =
        watchedMillis + if (playingSince > 0) SystemClock.elapsedRealtime() - playingSince else 0

    /** Whether the video fills the view (cut at the edges) rather than fitting in it. */
    fun setCropToFit(crop: Boolean) {
        // Measures again only when the mode actually changes.
        if (cropToFit != crop) {
            cropToFit = crop
            requestLayout()
        }
    }

    /** The height the video is shown at inside the view (its letterboxed height when it fits). */
    fun getScaledHeight(): Int = scaledHeight

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        var childWidth = width
        var childHeight = height
        // Until the video size is known, the video view fills this view.
        if (videoWidth > 0 && videoHeight > 0 && width > 0 && height > 0) {
            val scaleX = width.toFloat() / videoWidth
            val scaleY = height.toFloat() / videoHeight
            // Example: a 1080x1920 view with a 1920x1080 video gives scaleX 0.5625 and scaleY
            // about 1.778. Fitting uses 0.5625, giving 1080x608; cropping uses 1.778, giving
            // 3413x1920.
            val scale = if (cropToFit) max(scaleX, scaleY) else min(scaleX, scaleY)
            childWidth = (videoWidth * scale).roundToInt()
            childHeight = (videoHeight * scale).roundToInt()
        }
        // When fitting, this is the letterboxed height (608 in the example); when cropping, it is
        // capped at the view's height.
        scaledHeight = min(childHeight, height)
        videoView.measure(
            MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY)
        )
        // This view always takes the full size it is given, whatever the video's shape.
        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Centres the video; when cropping the offset is negative (for example, (1080 - 3413) / 2
        // = -1166), so the video extends past both edges equally.
        val x = (right - left - videoView.measuredWidth) / 2
        val y = (bottom - top - videoView.measuredHeight) / 2
        videoView.layout(x, y, x + videoView.measuredWidth, y + videoView.measuredHeight)
    }

    override fun onDetachedFromWindow() {
        // Pausing first stops the watch clock and the progress checks before the view leaves the
        // window.
        pausePlayback()
        super.onDetachedFromWindow()
    }

    companion object {
        private const val PROGRESS_INTERVAL_MS = 250L
        private const val LOOP_JUMP_MILLIS = 1000
    }
}
