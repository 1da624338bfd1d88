/*
 * Puts a RecyclerView inside a SwipeRefreshLayout that fills this frame. After initialize, it
 * reports on each scroll how far the list's first row has moved above the top. The listener may be
 * set before or after initialize, because the scroll callback reads the field on every scroll.
 */
package flipboard.gui

import android.content.Context
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * The list of a section feed: a [RecyclerView] inside a pull-to-refresh layout, filling this
 * view.
 */
class ActivePageRecyclerViewWrapper(context: Context) : FrameLayout(context) {
    val recyclerView: RecyclerView = RecyclerView(context)
    val swipeRefreshLayout: SwipeRefreshLayout = SwipeRefreshLayout(context)

    /** The views floating over the list (a persistent video ad), drawn above it in this layout. */
    val floatingViewCoordinator: FloatingViewCoordinator = FloatingViewCoordinator(this)
    /**
     * Read on every scroll; while it is null, scrolls report nothing.
     */
    private var onHeaderViewVisibilityChange: ((Int) -> Unit)? = null
    /**
     * Guards initialize so the scroll listener is added once; a second listener would report each
     * scroll twice.
     */
    private var initialized = false

    init {
        swipeRefreshLayout.addView(recyclerView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(swipeRefreshLayout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /**
     * [listener] hears, as the list scrolls, how far (in pixels) the list's first row (its header)
     * has moved up out of view: 0 while it is fully in place, and [Int.MAX_VALUE] once it has left
     * the screen.
     */
    fun setOnHeaderViewVisibilityChange(listener: (Int) -> Unit) {
        onHeaderViewVisibilityChange = listener
    }

    /** Starts watching the list's scrolling; called once, when the page is created. */
    fun initialize() {
        if (initialized) return
        initialized = true
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val listener = onHeaderViewVisibilityChange ?: return
                // The holder for adapter position 0 exists only while that row is laid out; once
                // it is scrolled off and recycled it is null, and MAX_VALUE is reported.
                val header = recyclerView.findViewHolderForAdapterPosition(0)?.itemView
                // Example: a header top of -40 reports 40, and a header top of 10 is clamped to 0.
                listener(if (header == null) Int.MAX_VALUE else maxOf(0, -header.top))
            }
        })
    }

    /** Marks a header holder that stands for the whole page while it is on screen. */
    interface ActivePage

    /** A view holder that stands for the whole page while it is on screen (an [ActivePage]). */
    interface ActivePageHolder : ActivePage
}
