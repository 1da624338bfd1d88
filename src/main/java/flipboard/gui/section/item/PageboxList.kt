/*
 * Stacks each pagebox entry under the title as a tappable one-line row, in the order given.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import flipboard.model.FeedItem

/** A pagebox that lists its entries one under the other. */
class PageboxList @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : PageboxView(context, attrs) {
    init {
        entriesView.orientation = VERTICAL
    }

    override fun showEntries(entries: List<FeedItem>) {
        for (entry in entries) {
            // Nothing needs removing here, because PageboxView.show empties the entries view
            // before calling this.
            entriesView.addView(entryRow(entry))
        }
    }
}
