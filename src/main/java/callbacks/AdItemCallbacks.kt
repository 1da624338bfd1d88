package callbacks

/**
 * Implemented by the views that show ads in feeds, so the feed can tell them when they scroll
 * into or out of view.
 */
interface AdItemCallbacks {
    /**
     * The ad view became visible ([isVisible]) or left the screen. Returns whether the view now
     * counts as visible; views that don't track their visibility just take the given state.
     */
    fun onVisibilityChanged(isVisible: Boolean): Boolean = isVisible

    /** The page holding the ad became visible or hidden; returns whether the ad now counts as visible. */
    fun onPageVisibilityChanged(visible: Boolean): Boolean = onVisibilityChanged(visible)

    /** The feed made the ad the active (centred) item or moved away; returns the new state. */
    fun setActive(isActive: Boolean): Boolean = isActive

    /** Starts counting the ad's time on screen. */
    fun startTracking() {}

    /** The ad stayed on screen for [viewedMillis] milliseconds in total. */
    fun onViewed(viewedMillis: Long) {}

    /** Logs the ad's impression, for views that don't track it themselves. */
    fun logImpression() {}

    /** The feed's clock for timed items moved to [time] (milliseconds). */
    fun onItemTimeChanged(time: Long) {}

    /** Whether a swipe of [offset] pixels over the ad may turn the page. */
    fun canSwipe(offset: Int): Boolean = true

    /** Whether the ad handles a vertical scroll of [yOffset] itself. */
    fun isOffsetHandled(yOffset: Int): Boolean = false

    /** Whether the point [locationInView] of the ad takes touches (buttons, video controls). */
    fun isInteractive(locationInView: Int): Boolean = false

    /** Whether the ad is shown letterboxed (with bars around it). */
    fun isLetterboxed(): Boolean = false

    /** Whether the ad can expand over the page. */
    val isExpandable: Boolean
        get() = false

    /** Whether the ad currently fills the whole page. */
    val isFullBleedActive: Boolean
        get() = false
}
