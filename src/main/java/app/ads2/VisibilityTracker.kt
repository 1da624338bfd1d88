/*
 * Turns a stream of on-screen and off-screen signals into one impression and one viewed callback
 * per tracker, using a delayed check on the main thread. All four public entry points feed
 * onActiveChanged and share one active flag, so mixing visibility and focus calls toggles the same
 * state. The viewed timer restarts each time the ad comes on, so only an unbroken stretch on
 * screen counts.
 */
package app.ads2

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/**
 * Tracks whether an ad is on screen and tells its [listener] the ad's impression (the first time
 * it shows) and when it counts as viewed: once it has stayed on screen for [viewedAfterMillis]
 * in one go. Each is told once.
 */
class VisibilityTracker @JvmOverloads constructor(
    private val listener: Listener,
    private val viewedAfterMillis: Long = DEFAULT_VIEWED_AFTER_MILLIS,
) {
    /**
     * Told the impression and the view of one ad. Implementors override either
     * [trackImpression] and [trackViewed], or [onShown] and [onEnded] (which the first two call
     * unless overridden); an ad view that measures nothing overrides none.
     */
    interface Listener {
        /** The ad came on screen for the first time. */
        fun onShown() {}

        /** The ad counts as viewed, after [totalPlayTime] milliseconds on screen. */
        fun onEnded(totalPlayTime: Long) {}

        /** The ad's impression: it came on screen for the first time. */
        fun trackImpression() = onShown()

        /** The ad counts as viewed after [timeInMillis] on screen. */
        fun trackViewed(timeInMillis: Long) = onEnded(timeInMillis)

        /** The ad came (back) on screen. */
        fun onResume() {}

        /** The ad left the screen after [timeMillis] on it. */
        fun onPause(timeMillis: Long) = reportPlaybackEnd(timeMillis)

        /** The ad's time on screen ended, after [totalTimeMillis]. */
        fun reportPlaybackEnd(totalTimeMillis: Long) {}

        /**
         * Whether the ad plays in a full-screen player: it then stays "on screen" while its view
         * in the feed is hidden, and no pause is reported.
         */
        fun isInFullscreen(): Boolean = false
    }

    /**
     * Bound to the main looper, so the viewed check and the callbacks it makes run on the main
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var active = false
    private var activeSince = 0L
    private var impressionTracked = false
    private var viewedTracked = false

    /**
     * Re-checks both flags when it fires. The reported time is measured from the start of the
     * current stretch, so it is at least viewedAfterMillis.
     */
    private val viewedCheck = Runnable {
        if (active && !viewedTracked) {
            viewedTracked = true
            listener.trackViewed(SystemClock.elapsedRealtime() - activeSince)
        }
    }

    /** The ad came on screen ([isActive]) or left it. */
    fun onActiveChanged(isActive: Boolean) {
        // Repeated signals of the same state are ignored, so they neither restart the timer nor
        // repeat callbacks.
        if (isActive == active) {
            return
        }
        active = isActive
        if (isActive) {
            // For example, with 1000 ms: after 600 ms on screen, a trip off screen and a return,
            // another full 1000 ms is needed before trackViewed.
            activeSince = SystemClock.elapsedRealtime()
            if (!impressionTracked) {
                impressionTracked = true
                listener.trackImpression()
            }
            if (!viewedTracked) {
                handler.postDelayed(viewedCheck, viewedAfterMillis)
            }
            listener.onResume()
        } else {
            // Leaving the screen cancels a pending viewed check.
            handler.removeCallbacks(viewedCheck)
            // In full screen the pause is not reported, though the stretch and its timer still
            // end.
            if (!listener.isInFullscreen()) {
                listener.onPause(SystemClock.elapsedRealtime() - activeSince)
            }
        }
    }

    /** The ad's view became visible ([isVisible]) or hidden: the same as [onActiveChanged]. */
    fun onVisibilityChanged(isVisible: Boolean) = onActiveChanged(isVisible)

    /** The same as [onActiveChanged]. */
    fun setActive(isActive: Boolean) = onActiveChanged(isActive)

    /** The window showing the ad gained ([hasFocus]) or lost focus: the same as [onActiveChanged]. */
    fun onWindowFocusChanged(hasFocus: Boolean) = onActiveChanged(hasFocus)

    companion object {
        /** One second in view, as display ads are measured. */
        const val DEFAULT_VIEWED_AFTER_MILLIS = 1000L
    }
}
