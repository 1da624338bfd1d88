/*
 * Turns item activation into window changes on the owning activity: the keep-screen-on flag and
 * the activity's fullscreen mode. Each activation sets both to the item's needs, and deactivation
 * returns them to normal.
 */
package app.ads2

import android.view.WindowManager
import flipboard.activities.FlipboardActivity

/**
 * What the activity does while one of its feed items is the active one: a playing item keeps the
 * screen on, a full-bleed item hides the system bars; both are undone when the item is left.
 */
class ActiveItemState(private val activity: FlipboardActivity) {

    /**
     * The item became active. [keepScreenOn] for items that play (video, audio), [fullscreen] for
     * items shown edge to edge.
     */
    fun onItemActivated(keepScreenOn: Boolean, fullscreen: Boolean) {
        // A non-playing item clears the flag too, so moving from a video to an article lets the
        // screen sleep again.
        if (keepScreenOn) {
            activity.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            activity.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        // setFullscreen is called only on a change, so a run of full-bleed items does not re-enter
        // fullscreen each time.
        if (fullscreen != activity.isFullscreen) {
            activity.setFullscreen(fullscreen)
        }
    }

    /** The item is no longer active: the screen may turn off again and the bars come back. */
    fun onItemDeactivated() {
        activity.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        if (activity.isFullscreen) {
            activity.setFullscreen(false)
        }
    }
}
