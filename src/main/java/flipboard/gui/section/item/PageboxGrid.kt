/*
 * Lays pagebox entries out in rows of two. Each row is a horizontal LinearLayout whose cells share
 * its width equally by weight.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import flipboard.model.FeedItem

/** A pagebox that shows its entries in a grid of two columns. */
class PageboxGrid @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : PageboxView(context, attrs) {
    init {
        entriesView.orientation = VERTICAL
    }

    override fun showEntries(entries: List<FeedItem>) {
        // chunked(2) splits five entries into rows of 2, 2 and 1, and the last row then gets one
        // empty spacer.
        for (pair in entries.chunked(COLUMNS)) {
            val row = LinearLayout(context)
            row.orientation = HORIZONTAL
            for (entry in pair) {
                // Zero width with weight 1 gives each cell an equal share of the row.
                row.addView(entryRow(entry), LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            }
            // A short last row keeps its cells the width of the others.
            repeat(COLUMNS - pair.size) {
                row.addView(android.view.View(context), LayoutParams(0, 0, 1f))
            }
            entriesView.addView(row)
        }
    }

    companion object {
        private const val COLUMNS = 2
    }
}
