// Stand-in for Google Mobile Ads' VideoController (com.google.android.gms.ads), an ad service that is not rebuilt here.
package com.google.android.gms.ads

/**
 * Controls the video of a native ad. This build never receives an ad (every request answers "no
 * fill"), so a controller only exists for an ad the app builds itself: it keeps the playback
 * state and tells the lifecycle callbacks of each change.
 */
class VideoController {
    /** Told when the video starts, plays, pauses, ends or is muted. */
    abstract class VideoLifecycleCallbacks {
        open fun onVideoStart() {}
        open fun onVideoPlay() {}
        open fun onVideoPause() {}
        open fun onVideoEnd() {}
        open fun onVideoMute(muted: Boolean) {}
    }

    var videoLifecycleCallbacks: VideoLifecycleCallbacks? = null

    /** Whether the app draws its own play and mute controls (asked for in the ad request). */
    var isCustomControlsEnabled: Boolean = false

    /** Whether the video's sound is off. */
    var isMuted: Boolean = true
        private set

    private var started = false
    private var playing = false

    /** Plays the video (from where it was paused). */
    fun play() {
        if (playing) return
        playing = true
        if (!started) {
            started = true
            videoLifecycleCallbacks?.onVideoStart()
        }
        videoLifecycleCallbacks?.onVideoPlay()
    }

    /** Pauses the video. */
    fun pause() {
        if (!playing) return
        playing = false
        videoLifecycleCallbacks?.onVideoPause()
    }

    /** Turns the sound off ([muted]) or on. */
    fun mute(muted: Boolean) {
        if (isMuted == muted) return
        isMuted = muted
        videoLifecycleCallbacks?.onVideoMute(muted)
    }
}
