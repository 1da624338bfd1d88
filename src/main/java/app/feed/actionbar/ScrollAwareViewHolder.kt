package app.feed.actionbar

/** A feed row that does some work once the list stops scrolling (starts a video, loads more...). */
interface ScrollAwareViewHolder {
    /** The list came to rest with this row on screen. */
    fun onScrollIdle()
}
