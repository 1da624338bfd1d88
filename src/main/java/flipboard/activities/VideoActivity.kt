/*
 * Reads the extras in onCreate: the address, ad values, quartile flags and start position. It then
 * builds a black FrameLayout with a centred VideoView and a MediaController. Once the player is
 * prepared, it seeks if asked, starts, and begins a 250 ms main-thread poll that marks quartiles
 * from the playback position. Completion marks every quartile and closes the screen, and a
 * playback error also closes it. finish() hands the quartile flags and resume position back as the
 * result. Subclasses change only where the address comes from, by overriding videoUrlOf.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.MediaController
import android.widget.VideoView
import app.ads2.VideoHelper
import flipboard.model.AdMetricValues

/**
 * Plays one video full screen with the platform player: an ad's video ("video_url"), resumed at
 * "vast_seek_to" when that is above 0. The quartiles already reported ("video_fired_imp": start,
 * 25%, 50%, 75%, complete) are carried on as the video plays, and handed back on finish together
 * with the position reached, so the inline player continues from there.
 */
open class VideoActivity : FlipboardActivity() {

    protected lateinit var videoView: VideoView
    /**
     * Five flags in order: start, 25%, 50%, 75%, complete. On this screen a flag is only ever set
     * to true, never cleared.
     */
    private var firedQuartiles = BooleanArray(QUARTILE_COUNT)
    /**
     * -1 means no seek. It is reset after the first seek so that a later prepare does not jump
     * back again.
     */
    private var seekTo = -1
    private var completed = false
    private val handler = Handler(Looper.getMainLooper())

    /** The ad's tracking values, when the video is an ad's. */
    protected var metricValues: AdMetricValues? = null

    /**
     * Reposts itself every PROGRESS_INTERVAL_MS until the completion listener or onDestroy removes
     * it.
     */
    private val progressCheck = object : Runnable {
        override fun run() {
            updateQuartiles()
            handler.postDelayed(this, PROGRESS_INTERVAL_MS)
        }
    }

    override fun getUsageName(): String = "video"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the address is null, the screen finishes before videoView is assigned, which is why
        // later methods check isInitialized.
        val url = videoUrlOf(intent)
        if (url == null) {
            VideoHelper.log.d("no video url given, closing the player")
            finish()
            return
        }
        metricValues = intent.getSerializableExtra("impressionValues") as? AdMetricValues
        // Copies the flags into a fresh five-slot array. Missing entries become false and extra
        // ones are dropped; for example, [true, true] becomes [true, true, false, false, false].
        intent.getBooleanArrayExtra("video_fired_imp")?.let { fired ->
            firedQuartiles = BooleanArray(QUARTILE_COUNT) { fired.getOrElse(it) { false } }
        }
        // A saved position wins over the intent's, so a recreated screen resumes where playback
        // was rather than at the original start.
        seekTo = savedInstanceState?.getInt(STATE_POSITION, -1) ?: intent.getIntExtra("vast_seek_to", -1)
        requestedOrientation = if (intent.getBooleanExtra("extra_is_portrait", false)) {
            android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }

        val container = FrameLayout(this)
        container.setBackgroundColor(Color.BLACK)
        videoView = VideoView(this)
        container.addView(videoView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        setContentView(container)

        val controller = MediaController(this)
        controller.setAnchorView(videoView)
        videoView.setMediaController(controller)
        // Only positions above 0 seek; 0 and -1 both play from the beginning.
        videoView.setOnPreparedListener { player: MediaPlayer ->
            if (seekTo > 0) {
                player.seekTo(seekTo)
                seekTo = -1
            }
            videoView.start()
            handler.post(progressCheck)
        }
        videoView.setOnCompletionListener {
            completed = true
            // Index 4 (complete) is set only here, since updateQuartiles never reaches it.
            firedQuartiles.fill(true)
            handler.removeCallbacks(progressCheck)
            finish()
        }
        // Returning true marks the error as handled, so VideoView shows no error dialog of its own
        // and the completion listener is not called.
        videoView.setOnErrorListener { _, what, extra ->
            VideoHelper.log.d("video playback failed ($what, $extra)")
            finish()
            true
        }
        videoView.setVideoPath(url)
    }

    /** The address this player plays. */
    protected open fun videoUrlOf(intent: Intent): String? = intent.getStringExtra("video_url")

    /**
     * Integer arithmetic: at 24,999 of 100,000 ms progress is 24, so only start is marked; at
     * 30,000 the 25% flag is set too. An unknown duration (0 or less) marks nothing.
     */
    private fun updateQuartiles() {
        val duration = videoView.duration
        if (duration <= 0) return
        val position = videoView.currentPosition
        firedQuartiles[0] = true
        val progress = position * 100 / duration
        if (progress >= 25) firedQuartiles[1] = true
        if (progress >= 50) firedQuartiles[2] = true
        if (progress >= 75) firedQuartiles[3] = true
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (::videoView.isInitialized) {
            outState.putInt(STATE_POSITION, videoView.currentPosition)
        }
    }

    override fun onPause() {
        super.onPause()
        if (::videoView.isInitialized) {
            videoView.pause()
        }
    }

    override fun onDestroy() {
        // Removed before the activity is torn down so the poll stops reading the view.
        handler.removeCallbacks(progressCheck)
        super.onDestroy()
    }

    override fun finish() {
        if (::videoView.isInitialized) {
            // Catches progress made since the last poll, up to 250 ms earlier.
            updateQuartiles()
            // Without an initialized view no result is set, so the caller gets the platform's
            // default cancelled result.
            val data = Intent()
            data.putExtra("video_fired_imp", firedQuartiles)
            // A finished video resumes from the start the next time (-1); otherwise from here.
            data.putExtra("vast_seek_to", if (completed) -1 else videoView.currentPosition)
            setResult(Activity.RESULT_OK, data)
        }
        super.finish()
    }

    companion object {
        private const val QUARTILE_COUNT = 5
        private const val PROGRESS_INTERVAL_MS = 250L
        private const val STATE_POSITION = "video_position"
    }
}
