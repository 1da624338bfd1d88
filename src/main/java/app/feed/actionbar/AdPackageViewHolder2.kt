/*
 * Hosts an ad's prebuilt view in a themed FrameLayout made by create, and moves that view into
 * this holder's container on each bind, so one ad view can pass between holders.
 */
package app.feed.actionbar

import android.widget.FrameLayout
import android.view.ViewGroup
import util.getThemeColor
import flipboard.core.R
import flipboard.gui.FlintAdView
import flipboard.service.AdManager
import flipboard.service.Section

class AdPackageViewHolder2(
    private val container: ViewGroup,
    private val adManager: AdManager
) : PackageViewHolder(container) {

    override fun bind(packageItem: PackageItem, section: Section) {
        val adItem = (packageItem as AdPackageViewHolder).adHolder.adItem
        val view = adItem.view
        if (view is FlintAdView) {
            // Flint ad views get this holder's ad manager before they are shown.
            view.adManager = adManager
        }
        // Detach the ad view from any previous holder before reusing it
        (view.parent as? ViewGroup)?.removeView(view)
        // Clearing the container first keeps exactly one ad view in it when the holder is rebound.
        container.removeAllViews()
        container.addView(view)
    }

    companion object {
        fun create(parent: ViewGroup, adManager: AdManager, isFullPageAd: Boolean = false): AdPackageViewHolder2 {
            return AdPackageViewHolder2(FrameLayout(parent.context).apply {
                // Full-page ads take the parent's full height; other ads wrap their content.
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    if (isFullPageAd) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT)
                setBackgroundColor(context.getThemeColor(R.attr.backgroundDefault))
            }, adManager)
        }
    }
}
