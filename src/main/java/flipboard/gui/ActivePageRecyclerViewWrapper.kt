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

    init {
        swipeRefreshLayout.addView(recyclerView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(swipeRefreshLayout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /** Marks a header holder that stands for the whole page while it is on screen. */
    interface ActivePage

    /** A view holder that stands for the whole page while it is on screen (an [ActivePage]). */
    interface ActivePageHolder : ActivePage
}
