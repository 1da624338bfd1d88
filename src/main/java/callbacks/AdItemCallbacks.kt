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

    /**
     * The ad is shown anew: views that count its views or measure it start over here. Views that
     * keep no such state have nothing to reset.
     */
    fun resetAndSubscribe() {}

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

    /** The view became the active item of its page ([active]) or stopped being it; returns the new state. */
    fun onActiveChanged(active: Boolean): Boolean = active

    /** The page holding the view became the active page ([active]) or stopped being it; returns the new state. */
    fun onPageActiveChanged(active: Boolean): Boolean = onActiveChanged(active)

    /** Whether the feed may detach the view from its page while it is off screen. */
    fun isDetachable(): Boolean = true

    /** The page moved by [offset] pixels; returns whether the view handled the move itself. */
    fun onPageOffsetChange(offset: Int): Boolean = false

    /** Whether the feed may hand this view another item instead of building a new one. */
    fun isReusable(): Boolean = true

    /** Whether the ad is shown letterboxed (with bars around it). */
    fun isLetterboxed(): Boolean = false

    /**
     * The page's header covers [margin] pixels at the top of the item: returns whether the view
     * moved its content below it (views that ignore the header leave it as is).
     */
    fun applyTopMargin(margin: Int): Boolean = false

    /** Whether the item spans the full width of the page, without side margins. */
    fun isFullWidth(): Boolean = false

    /**
     * Logs the item's impression; [initial] is true the first time it is shown. Returns whether an
     * impression counts as logged.
     */
    fun trackImpression(initial: Boolean): Boolean = initial

    /** Whether the ad can expand over the page. */
    val isExpandable: Boolean
        get() = false

    /** Whether the ad currently fills the whole page. */
    val isFullBleedActive: Boolean
        get() = false
}
