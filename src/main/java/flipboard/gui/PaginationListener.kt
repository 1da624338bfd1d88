/*
 * Compares the last visible position with the item count on every scroll and remembers the count
 * at which it last called loadMore.
 */
package flipboard.gui

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Asks for the next page when a list scrolled down comes within [threshold] rows of its end. One
 * request is made per end reached: the next one is allowed once the list has grown, or after
 * [reset] (a refresh that empties the list).
 */
class PaginationListener(
    private val layoutManager: LinearLayoutManager,
    private val threshold: Int = 5,
    private val loadMore: () -> Unit,
) : RecyclerView.OnScrollListener() {

    /** The item count when the last page was asked for; -1 when none is pending. */
    private var requestedAtCount = -1

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        // Upward scrolls and the zero-distance calls RecyclerView makes after a layout are
        // ignored, so only a real downward scroll asks for more.
        if (dy <= 0) return
        val itemCount = layoutManager.itemCount
        if (itemCount == 0) return
        val lastVisible = layoutManager.findLastVisibleItemPosition()
        // With 20 items and threshold 5, reaching position 14 asks, since 14 + 5 >= 19, but
        // position 13 doesn't. A load that adds nothing leaves the count unchanged, so nothing
        // more is asked until reset.
        if (lastVisible + threshold >= itemCount - 1 && itemCount != requestedAtCount) {
            requestedAtCount = itemCount
            loadMore()
        }
    }

    /** Forgets the page asked for, so the next end reached asks again. */
    fun reset() {
        requestedAtCount = -1
    }
}
