package flipboard.gui

import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.view.TextureView
import android.view.View
import com.google.android.exoplayer2.ui.PlayerView

/**
 * Plays one video in a [PlayerView] with the platform media player: shows [loadingIndicator]
 * while preparing or buffering and [playButton] while paused (a tap on it plays), and tells a
 * [Listener] of the progress (in percent), the position reached and buffering.
 */
class VideoController(
    private val playerView: PlayerView,
    private val loadingIndicator: View,
    private val playButton: View
) {
    /** Told what the player does. */
    interface Listener {
        /** The video is loaded and can play. */
        fun onPrepared()

        /** Playback reached [progress] percent of the video, which lasts [duration] ms. */
        fun onProgress(progress: Float, duration: Long)

        /** Playback reached [time] ms of [duration] ms. */
        fun onPlaybackPosition(time: Long, duration: Int)

        /** The player started ([isBuffering]) or stopped waiting for data. */
        fun onBufferingChanged(isBuffering: Boolean)
    }

    private val handler = Handler(Looper.getMainLooper())
    private var player: MediaPlayer? = null
    private var surface: Surface? = null
    private var listener: Listener? = null
    private var url: String? = null
    private var prepared = false
    private var playWhenReady = false
    private var pendingSeek = -1

    private val progressTick = object : Runnable {
        override fun run() {
            val mp = player ?: return
            if (prepared && mp.isPlaying) {
                val duration = mp.duration
                val position = mp.currentPosition
                if (duration > 0) {
                    listener?.onProgress(position * 100f / duration, duration.toLong())
                    listener?.onPlaybackPosition(position.toLong(), duration)
                }
                handler.postDelayed(this, TICK_MS)
            }
        }
    }

    init {
        playButton.setOnClickListener { resume() }
        val textureView = playerView.videoSurfaceView as TextureView
        textureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
                surface = Surface(texture).also { player?.setSurface(it) }
            }

            override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) = Unit

            override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
                player?.setSurface(null)
                surface?.release()
                surface = null
                return true
            }

            override fun onSurfaceTextureUpdated(texture: SurfaceTexture) = Unit
        }
    }

    /** Loads [url] ([mimeType] when known) and tells [listener] of its playback; playback starts on [resume]. */
    fun load(url: String, mimeType: String?, listener: Listener) {
        reset()
        this.url = url
        this.listener = listener
        loadingIndicator.visibility = View.VISIBLE
        playButton.visibility = View.GONE
        val mp = MediaPlayer()
        player = mp
        surface?.let { mp.setSurface(it) }
        mp.setOnPreparedListener {
            prepared = true
            loadingIndicator.visibility = View.GONE
            if (it.videoWidth > 0 && it.videoHeight > 0) {
                playerView.setAspectRatio(it.videoWidth.toFloat() / it.videoHeight)
            }
            if (pendingSeek > 0) {
                it.seekTo(pendingSeek)
                pendingSeek = -1
            }
            listener.onPrepared()
            if (playWhenReady) {
                resume()
            } else {
                playButton.visibility = View.VISIBLE
            }
        }
        mp.setOnInfoListener { _, what, _ ->
            when (what) {
                MediaPlayer.MEDIA_INFO_BUFFERING_START -> {
                    loadingIndicator.visibility = View.VISIBLE
                    listener.onBufferingChanged(true)
                }
                MediaPlayer.MEDIA_INFO_BUFFERING_END -> {
                    loadingIndicator.visibility = View.GONE
                    listener.onBufferingChanged(false)
                }
            }
            false
        }
        mp.setOnCompletionListener {
            handler.removeCallbacks(progressTick)
            listener.onProgress(100f, it.duration.toLong())
            playButton.visibility = View.VISIBLE
        }
        mp.setOnErrorListener { _, _, _ ->
            handler.removeCallbacks(progressTick)
            prepared = false
            loadingIndicator.visibility = View.GONE
            playButton.visibility = View.VISIBLE
            true
        }
        try {
            mp.setDataSource(url)
            mp.prepareAsync()
        } catch (e: Exception) {
            loadingIndicator.visibility = View.GONE
            playButton.visibility = View.VISIBLE
        }
    }

    /** Plays (or asks to play once loaded). */
    fun resume() {
        playWhenReady = true
        val mp = player ?: return
        if (prepared && !mp.isPlaying) {
            mp.start()
            playButton.visibility = View.GONE
            handler.removeCallbacks(progressTick)
            handler.post(progressTick)
        }
    }

    fun pause() {
        playWhenReady = false
        val mp = player ?: return
        if (prepared && mp.isPlaying) {
            mp.pause()
            playButton.visibility = View.VISIBLE
        }
        handler.removeCallbacks(progressTick)
    }

    /** Pauses playback where it is (for another player to take over). */
    fun stop() = pause()

    /** The position reached, in milliseconds. */
    fun currentPosition(): Long = if (prepared) player?.currentPosition?.toLong() ?: 0L else 0L

    /** Moves to [positionMillis]; a value of 0 or less leaves the position unchanged. */
    fun seekTo(positionMillis: Int) {
        if (positionMillis <= 0) return
        if (prepared) player?.seekTo(positionMillis) else pendingSeek = positionMillis
    }

    /** Stops and frees the player; a later [load] starts over. */
    fun reset() {
        handler.removeCallbacks(progressTick)
        player?.release()
        player = null
        prepared = false
        playWhenReady = false
        pendingSeek = -1
        url = null
        loadingIndicator.visibility = View.GONE
        playButton.visibility = View.GONE
    }

    companion object {
        private const val TICK_MS = 250L
    }
}
