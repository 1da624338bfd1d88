/*
 * Puts pagebox entries in one horizontal row inside a scroll view with no scroll bar, and places
 * that scroll view in the entries view.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import flipboard.model.FeedItem

/** A pagebox that shows its entries in a row the user scrolls sideways. */
class PageboxPaginatedCarousel @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : PageboxView(context, attrs) {
    private val row = LinearLayout(context)

    init {
        val scroller = HorizontalScrollView(context)
        scroller.isHorizontalScrollBarEnabled = false
        row.orientation = HORIZONTAL
        scroller.addView(row)
        entriesView.addView(scroller)
    }

    override fun showEntries(entries: List<FeedItem>) {
        // The row itself is kept between binds, so the cells of the previous bind are cleared
        // first.
        row.removeAllViews()
        // Each cell is two thirds of the screen width, e.g. 720 px on a 1080 px screen, so part of
        // the next cell shows.
        val width = resources.displayMetrics.widthPixels * 2 / 3
        for (entry in entries) {
            val cell = entryRow(entry)
            row.addView(cell, LayoutParams(width, LayoutParams.WRAP_CONTENT))
        }
        (row.parent as? android.view.ViewGroup)?.let { if (it.parent == null) entriesView.addView(it) }
    }

    // The row scrolls sideways, so a sideways swipe over it is not a page turn.
    override fun canScrollBy(offset: Int): Boolean = (row.parent as? HorizontalScrollView)?.canScrollHorizontally(offset) ?: false
}
