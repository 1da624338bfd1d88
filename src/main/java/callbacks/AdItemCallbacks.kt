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
}
