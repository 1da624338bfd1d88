/*
 * Reports the module as a shown pagebox and lays out its entries, as built by the PageboxView base
 * view. In GRID style the entries fill rows of two. In every other style, a null style included,
 * they form one row that scrolls sideways, with each entry half the screen wide. canScrollBy asks
 * that row's scroller, so a swipe scrolls the carousel until it reaches an edge and only then
 * turns the page.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate

/**
 * A discovery module: suggested sections or stories, as a grid filling a one-item page or as a
 * row the user scrolls sideways ([style]).
 */
class DiscoModItemView(
    context: Context,
    parent: ViewGroup?,
    private val usageTracker: SectionViewUsageTracker?,
    private val template: SectionPageTemplate?,
    private val style: DiscoModStyle?
) : PageboxView(context) {
    /**
     * Set only in carousel style; it stays null in a grid.
     */
    private var row: LinearLayout? = null

    init {
        entriesView.orientation = VERTICAL
    }

    override fun showEntries(entries: List<FeedItem>) {
        val section = section
        val item = getItem()
        if (section != null && item != null) {
            // The tracker reports this pagebox only once per visit, since its key uses index 0. A
            // null style counts as carousel, and an item without groupType is reported as
            // "discoMod".
            usageTracker?.trackPageboxShown(section, item, if (style == DiscoModStyle.GRID) "pageboxGrid" else "pageboxCarousel", item.groupType ?: "discoMod", 0)
        }
        if (style == DiscoModStyle.GRID) {
            // Five entries give rows of 2, 2 and 1. The last entry, alone with weight 1, takes the
            // full width.
            for (pair in entries.chunked(2)) {
                val line = LinearLayout(context)
                line.orientation = HORIZONTAL
                for (entry in pair) {
                    line.addView(entryRow(entry), LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
                }
                entriesView.addView(line)
            }
        } else {
            val scroller = HorizontalScrollView(context)
            val line = LinearLayout(context)
            line.orientation = HORIZONTAL
            // Half the screen width shows two entries at a time, and the rest are reached by
            // scrolling.
            val width = resources.displayMetrics.widthPixels / 2
            for (entry in entries) {
                line.addView(entryRow(entry), LayoutParams(width, LayoutParams.WRAP_CONTENT))
            }
            scroller.addView(line)
            entriesView.addView(scroller)
            row = line
        }
    }

    /**
     * In a grid, row is null, so this is false and swipes turn the page.
     */
    override fun canScrollBy(offset: Int): Boolean = (row?.parent as? HorizontalScrollView)?.canScrollHorizontally(offset) ?: false
}
