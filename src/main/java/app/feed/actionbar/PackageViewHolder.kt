/*
 * Base view holder for feed entries that are not plain items. The list always calls bind, whose
 * default passes straight on to bindPackageItem, so a subclass overrides whichever of the two it
 * prefers.
 */
package app.feed.actionbar

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import flipboard.service.Section

/**
 * The view holder of one entry of a section's feed list (a header, a divider, an ad...). The
 * list binds entries with [bind]; a holder overrides either [bind] or [bindPackageItem].
 */
abstract class PackageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /** Shows [packageItem], an entry of [section]'s feed. */
    open fun bind(packageItem: PackageItem, section: Section) {
        // A subclass that overrides bind without calling super never reaches bindPackageItem.
        bindPackageItem(packageItem, section)
    }

    /** The same as [bind], for holders that override this name; shows nothing unless overridden. */
    open fun bindPackageItem(packageItem: PackageItem, section: Section) {
    }
}
