/*
 * Lists recommended magazines as tappable rows and reports the pagebox as shown to the tracker the
 * page sets.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.model.FeedItem

/** A group of recommended magazines: their names, each opening its magazine when tapped. */
class RecommendedMagazinesView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : PageboxView(context, attrs) {
    private var usageTracker: SectionViewUsageTracker? = null

    init {
        entriesView.orientation = VERTICAL
    }

    fun setSectionViewUsageTracker(tracker: SectionViewUsageTracker?) {
        usageTracker = tracker
    }

    override fun showEntries(entries: List<FeedItem>) {
        val section = section
        val item = getItem()
        // Reported only when both a section and an item are bound, and again on each new bind. The
        // strings and the 0 go to the tracker unchanged.
        if (section != null && item != null) {
            usageTracker?.trackPageboxShown(section, item, "pageboxList", "recommended_magazines", 0)
        }
        // Each row opens its magazine through openEntry.
        for (entry in entries) {
            entriesView.addView(entryRow(entry))
        }
    }
}
