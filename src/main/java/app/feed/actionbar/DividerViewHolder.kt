/*
 * Inflates the package divider layout as a feed row. Its bind does nothing, because the divider
 * shows no item data.
 */
package app.feed.actionbar

import android.view.LayoutInflater
import android.view.ViewGroup
import app.R
import flipboard.service.Section

class DividerViewHolder(parent: ViewGroup) :
        PackageViewHolder(LayoutInflater.from(parent.context)
            .inflate(R.layout.package_divider, parent, false)) {
    override fun bind(packageItem: PackageItem, section: Section) {
        // No action for static divider view
    }
}
